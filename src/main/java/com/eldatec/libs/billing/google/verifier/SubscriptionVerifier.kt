/*
 * A token whose cached expiry is still in the future counts as valid at once, with no request, on
 * the caller's thread. Otherwise the answer's expiry is stored whenever the server says valid,
 * even if that time has passed. The result is true only if the expiry lies ahead: a valid answer
 * with expiry 0 is stored and gives false.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.SubscriptionCache

/** Verifies subscriptions through [validator] with its own payload; valid only until the answered expiry. */
class SubscriptionVerifier(private val validator: ReceiptVerifier) {
    var payloadBuilder: PayloadBuilder? = null

    fun verify(purchase: PurchaseInfo, onResult: (Boolean) -> Unit) {
        // Throws if SubscriptionCache.Init has not run, or if destroy has run since.
        val cache = SubscriptionCache.getInstance()
        val token = purchase.token ?: ""
        if (cache.getExpiry(token) > System.currentTimeMillis()) return onResult(true)
        validator.verify(purchase, payloadBuilder) { valid, expiry ->
            if (valid) cache.setExpiry(token, expiry)
            onResult(valid && expiry > System.currentTimeMillis())
        }
    }
}
