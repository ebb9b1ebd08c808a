package com.eldatec.libs.billing.google

import com.android.billingclient.api.Purchase

/** One store purchase, seen as one of its products. */
data class PurchaseCompat(val productId: String, val token: String, val isSubs: Boolean) {
    companion object {
        fun of(purchases: List<Purchase>, isSubs: Boolean) =
            purchases.flatMap { purchase -> purchase.products.map { PurchaseCompat(it, purchase.purchaseToken, isSubs) } }
    }
}
