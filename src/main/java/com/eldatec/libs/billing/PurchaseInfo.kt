/*
 * One owned purchase: product id, subscription flag and a store token that may be null.
 */
package com.eldatec.libs.billing

data class PurchaseInfo(val productId: String, val isSubs: Boolean = false, val token: String? = null)
