/*
 * Keeps the currency, the analytics parameters and the current product in volatile fields. These
 * are set before a flow is launched and read when the store calls back, possibly on another
 * thread. An OK answer with purchases logs completion and hands the purchases to
 * UpdatePurchaseHandler as a purchase flow; the game hears SUCCESS or FAILED only after
 * verification. A cancel or any other code is reported to the game at once.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingListener.PurchaseResult
import com.eldatec.libs.billing.PurchaseInfo

/** The store's answer to a purchase flow, for the product of the current request. */
class PurchaseUpdatedListener(
    private val purchaseHandler: UpdatePurchaseHandler,
    private val billingListener: BillingListener,
    private val billingAnalytics: BillingAnalytics
) : PurchasesUpdatedListener {
    @Volatile private var currencyCode = ""
    @Volatile private var analyticsParams: Map<String, Map<String, String>> = emptyMap()
    /**
     * Has an empty product id until setCurrentProduct is first called.
     */
    @Volatile private var currentProduct = PurchaseInfo("")

    fun setCurrencyCode(value: String) {
        currencyCode = value
    }

    fun setAnalyticsParams(value: Map<String, Map<String, String>>) {
        analyticsParams = value
    }

    fun setCurrentProduct(value: PurchaseInfo) {
        currentProduct = value
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // The product is read once, so a concurrent setCurrentProduct cannot change it partway
        // through this callback.
        val product = currentProduct
        // A product with no params entry gets an empty map.
        val params = analyticsParams[product.productId] ?: emptyMap()
        when {
            // An OK code with null purchases fails this test and the cancel test, so it is
            // reported as FAILED.
            billingResult.responseCode == BillingResponseCode.OK && purchases != null -> {
                billingAnalytics.onPurchaseCompleted(product.productId, currencyCode, params)
                // Every purchase here takes isSubs from the current product. The whole params map
                // is passed so the handler can look up each product.
                purchaseHandler.handlePurchasesUpdate(billingResult.responseCode, PurchaseCompat.of(purchases, product.isSubs), true, analyticsParams)
            }
            billingResult.responseCode == BillingResponseCode.USER_CANCELED -> {
                billingAnalytics.onPurchaseCanceled(product.productId, params)
                billingListener.onPurchaseFinished(product, PurchaseResult.CANCELED)
            }
            else -> {
                billingAnalytics.onPurchaseFailed_GeneralIssue(product.productId, billingResult.responseCode, billingResult.debugMessage)
                billingListener.onPurchaseFinished(product, PurchaseResult.FAILED)
            }
        }
    }
}
