/*
 * Consumes one purchase in the store, then drops it from the shared PurchasedProductsManager. The
 * purchase is looked up when the runnable is built, not when it runs, so it uses the token held at
 * that moment. Only an OK answer removes the local purchase and logs consume_completed. Any other
 * code is just logged, and the purchase stays.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.core.Logger

class PurchaseConsumer(
    private val billingClient: BillingClient,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val billingAnalytics: BillingAnalytics
) {
    /** Null without a local purchase of [productId]; else consumes it in the store, then locally. */
    fun getConsumeRunnable(productId: String): Runnable? {
        val purchase = purchasedProductsManager.getPurchase(productId) ?: return null
        return Runnable {
            // A null token is sent as an empty string.
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.token ?: "").build()) { result, _ ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // This removes the entry only if the map still holds an equal purchase, so a
                    // newer purchase of the same product stored in the meantime stays.
                    purchasedProductsManager.removePurchase(purchase)
                    billingAnalytics.onConsumeCompleted(productId)
                } else {
                    Logger.log(this, "Consume failed; productId=%s, code=%d", productId, result.responseCode)
                }
            }
        }
    }
}
