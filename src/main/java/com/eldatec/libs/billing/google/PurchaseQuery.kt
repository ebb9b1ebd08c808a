/*
 * Asks the store for in-app purchases and then subscriptions, and flattens both into
 * PurchaseCompat entries. It passes them, with OK and the analytics parameters given at
 * construction, to the listener. Before that, each entry whose product has no local purchase is
 * logged as restored, so this check sees the list as it was before the listener records the new
 * one. A failed answer to either query schedules the whole run again on the shared RetryHandler.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.eldatec.libs.billing.BillingAnalytics

/** Queries the owned in-app purchases and subscriptions for [listener]; a failed answer is retried. */
class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val retryHandler: RetryHandler,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val analyticsParamsByProductId: Map<String, Map<String, String>>
) : Runnable {
    override fun run() {
        query(ProductType.INAPP) { inApp ->
            query(ProductType.SUBS) { subs ->
                val purchases = PurchaseCompat.of(inApp, false) + PurchaseCompat.of(subs, true)
                // For example, if only gems is held locally and the store returns gems and vip,
                // only vip is logged as restored.
                purchases.filter { purchasedProductsManager.getPurchase(it.productId) == null }
                    .forEach { billingAnalytics.onPurchaseRestored(it.productId, currencyCode) }
                listener.onPurchasesUpdate(OK, purchases, analyticsParamsByProductId)
            }
        }
    }

    private fun query(type: String, onOk: (List<Purchase>) -> Unit) =
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, purchases ->
            if (result.responseCode == OK) onOk(purchases) else retryHandler.retry(this)
        }
}
