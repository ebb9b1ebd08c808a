/*
 * A concurrent map of local purchases keyed by product id, with at most one purchase per product,
 * so adding another for the same id replaces the first. removePurchase removes an entry only when
 * the stored purchase equals the one given. getPurchasedProducts returns a copied list.
 */
package com.eldatec.libs.billing.google

import com.eldatec.libs.billing.PurchaseInfo
import java.util.concurrent.ConcurrentHashMap

/** The local purchases, by product id. */
class PurchasedProductsManager {
    private val purchases = ConcurrentHashMap<String, PurchaseInfo>()

    fun getPurchase(productId: String): PurchaseInfo? = purchases[productId]

    fun getPurchasedProducts(): List<PurchaseInfo> = purchases.values.toList()

    fun addPurchase(purchase: PurchaseInfo) {
        purchases[purchase.productId] = purchase
    }

    fun removePurchase(purchase: PurchaseInfo) {
        purchases.remove(purchase.productId, purchase)
    }

    fun clear() = purchases.clear()
}
