/*
 * A completion callback that only logs that the products list was updated.
 */
package com.eldatec.libs.billing.google

import com.eldatec.libs.core.Logger

object ProductsListUpdateComplete : () -> Unit {
    override fun invoke() = Logger.log(this, "Products list updated")
}
