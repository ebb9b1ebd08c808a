/*
 * A non-OK setup answer is handled exactly like a disconnection: it schedules
 * startServiceConnection again with the same onSuccess. Only a successful setup resets the shared
 * retry wait, so a later failure starts again from the initial wait.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.core.Logger

/** On connection runs [onSuccess]; a failed or lost connection is retried. */
class ServiceConnectionListener(private val billing: GoogleBilling, private val onSuccess: Runnable) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return onBillingServiceDisconnected()
        billing.retryHandler.resetWaitTime()
        // Runs on every successful connection, including reconnections after a loss.
        onSuccess.run()
    }

    override fun onBillingServiceDisconnected() {
        Logger.log(this, "Billing service not connected; retrying")
        billing.retryHandler.retry { billing.startServiceConnection(onSuccess) }
    }
}
