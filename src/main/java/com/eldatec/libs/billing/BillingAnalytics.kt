/*
 * Turns each billing step into one log line. Every public method passes an event name and its
 * values to event, which joins the values with commas and logs them through Logger under this
 * class's name. setCurrency also sets isCurrencySet, which other code can read but only
 * setCurrency can change, and nothing resets it to false.
 */
package com.eldatec.libs.billing

import com.eldatec.libs.core.Logger

/** Billing analytics events, each logged with its values. */
class BillingAnalytics {
    var isCurrencySet = false
        private set

    fun setCurrency(currencyCode: String) {
        isCurrencySet = true
        event("currency", currencyCode)
    }

    fun onPurchaseInitiated(productId: String, gameLocation: String?, params: Map<String, String>?) = event("purchase_initiated", productId, gameLocation, params)
    fun onPurchaseFailed_ProductNotFound(productId: String, gameLocation: String?) = event("purchase_failed_product_not_found", productId, gameLocation)
    fun onPurchaseFailed_GeneralIssue(productId: String, responseCode: Int, debugMessage: String) = event("purchase_failed", productId, responseCode, debugMessage)
    fun onPurchaseCanceled(productId: String, params: Map<String, String>) = event("purchase_canceled", productId, params)
    fun onPurchaseCompleted(productId: String, currencyCode: String, params: Map<String, String>) = event("purchase_completed", productId, currencyCode, params)
    fun onPurchaseVerified(productId: String, valid: Boolean, params: Map<String, String>?) = event("purchase_verified", productId, valid, params)
    fun onPurchaseRestored(productId: String, currencyCode: String) = event("purchase_restored", productId, currencyCode)
    /**
     * With no values, joinToString gives an empty string, so the line reads "restore_requested "
     * with a trailing space.
     */
    fun onRestorePurchasesRequested() = event("restore_requested")
    fun onConsumeRequested(productId: String) = event("consume_requested", productId)
    fun onConsumeCompleted(productId: String) = event("consume_completed", productId)

    /**
     * Nulls print as "null" and maps by their toString. For example, onPurchaseVerified("gems",
     * true, null) logs "purchase_verified gems, true, null".
     */
    private fun event(name: String, vararg values: Any?) = Logger.log(this, "%s %s", name, values.joinToString())
}
