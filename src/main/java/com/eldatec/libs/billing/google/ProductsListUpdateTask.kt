/*
 * The two queries run in sequence. Subscriptions are asked for only after the in-app answer is OK,
 * and the product set and currency are stored only when both answers succeed. A failure at either
 * step reruns the whole task on billing.executor after the retry wait, so the in-app query runs
 * again too.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails

/** Loads the in-app products and subscriptions, then runs [onComplete]; a failed answer is retried. */
class ProductsListUpdateTask(private val billing: GoogleBilling, private val onComplete: () -> Unit) : Runnable {
    override fun run() {
        query(ProductType.INAPP) { inApp ->
            query(ProductType.SUBS) { subs ->
                billing.currentProducts = (inApp + subs).toSet()
                billing.setCurrency()
                onComplete()
            }
        }
    }

    /**
     * A Kotlin lambda has no this of its own, so this is the task itself and a retry restarts from
     * the in-app query.
     */
    private fun query(type: String, onOk: (List<ProductDetails>) -> Unit) =
        billing.queryProductDetailsAsync(type, billing.productIds) { result, products ->
            if (result.responseCode == OK) onOk(products) else billing.retryHandler.retry { billing.executor.execute(this) }
        }
}
