package com.eldatec.libs.billing.google

/** Hands queried purchases to the purchase handler, not as a purchase flow. */
class DefaultQueryListener(private val billing: GoogleBilling) : OnQueryPurchasesListener {
    override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) =
        billing.purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
}
