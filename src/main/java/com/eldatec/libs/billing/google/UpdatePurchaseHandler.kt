/*
 * Stores each purchase in the shared PurchasedProductsManager and then checks it: subscriptions
 * through SubscriptionVerifier, others through ReceiptVerifier. A purchase that fails the check is
 * removed again, so it counts as owned until the answer arrives. Only purchases from a purchase
 * flow are reported to the game's listener; queried ones only log their verification.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingListener.PurchaseResult
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier

class UpdatePurchaseHandler(
    private val purchasedProductsManager: PurchasedProductsManager,
    private val validator: ReceiptVerifier,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val billingListener: BillingListener,
    private val billingAnalytics: BillingAnalytics
) {
    /** Records the purchases at once, then verifies each. A query (no purchase flow) rebuilds the list. */
    fun handlePurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, fromPurchaseFlow: Boolean, analyticsParams: Map<String, Map<String, String>>) {
        // A non-OK code changes nothing, not even the clear.
        if (resultCode != BillingResponseCode.OK) return
        // Clearing first makes a query replace the whole list, so purchases the store no longer
        // returns are dropped.
        if (!fromPurchaseFlow) purchasedProductsManager.clear()
        for (purchase in purchases) {
            val info = PurchaseInfo(purchase.productId, purchase.isSubs, purchase.token)
            purchasedProductsManager.addPurchase(info)
            // This runs on the verifier thread, or at once on the calling thread when a cached
            // subscription expiry is still in the future.
            val onVerified = { valid: Boolean ->
                billingAnalytics.onPurchaseVerified(info.productId, valid, analyticsParams[info.productId])
                if (!valid) purchasedProductsManager.removePurchase(info)
                if (fromPurchaseFlow) billingListener.onPurchaseFinished(info, if (valid) PurchaseResult.SUCCESS else PurchaseResult.FAILED)
            }
            // For one-time purchases, the expiry ReceiptVerifier reports is ignored.
            if (info.isSubs) subscriptionVerifier.verify(info, onVerified) else validator.verify(info) { valid, _ -> onVerified(valid) }
        }
    }
}
