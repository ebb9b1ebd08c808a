/*
 * Wires the Google billing parts together. One BillingAnalytics, PurchasedProductsManager and
 * ReceiptVerifier are shared by the handler, the consumer and the subscription verifier, so a
 * purchase one of them records or removes is seen by the others. The BillingClient gets
 * PurchaseUpdatedListener as its listener, so the answers to purchase flows reach
 * UpdatePurchaseHandler through it.
 */
package com.eldatec.libs.billing.google

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import java.util.concurrent.Executors

object GoogleBillingFactory {
    /** Builds [GoogleBilling] with all its parts; it connects to the store at once. */
    fun create(context: Context, productIds: List<String>, verificationUrl: String, listener: BillingListener, debug: Boolean): GoogleBilling {
        val analytics = BillingAnalytics()
        val purchasedProductsManager = PurchasedProductsManager()
        val validator = ReceiptVerifier(verificationUrl)
        // SubscriptionVerifier sends its requests through this same ReceiptVerifier, so both share
        // its thread and its cache of answers.
        val subscriptionVerifier = SubscriptionVerifier(validator)
        val purchaseHandler = UpdatePurchaseHandler(purchasedProductsManager, validator, subscriptionVerifier, listener, analytics)
        val purchaseUpdated = PurchaseUpdatedListener(purchaseHandler, listener, analytics)
        val billingClient = BillingClient.newBuilder(context).setListener(purchaseUpdated).build()
        return GoogleBilling(billingClient, productIds, analytics, listener, purchaseUpdated, purchaseHandler, subscriptionVerifier, validator,
            PurchaseConsumer(billingClient, purchasedProductsManager, analytics), purchasedProductsManager,
            RetryHandler(Executors.newSingleThreadScheduledExecutor()), debug, context)
    }
}
