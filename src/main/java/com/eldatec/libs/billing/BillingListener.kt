package com.eldatec.libs.billing

/** The game's listener for the outcome of each purchase. */
fun interface BillingListener {
    enum class PurchaseResult { SUCCESS, FAILED, CANCELED }

    fun onPurchaseFinished(purchase: PurchaseInfo, result: PurchaseResult)
}
