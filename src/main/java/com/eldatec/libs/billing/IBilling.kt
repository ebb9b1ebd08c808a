/*
 * Declares the billing operations a game can call: purchase and subscription requests, consuming,
 * refreshing and reading the product and purchase lists, and shutdown. The short request overloads
 * take only a product id and an activity. The long ones add a nullable game location, tracking
 * params and, for subscriptions, ids to replace.
 */
package com.eldatec.libs.billing

import android.app.Activity
import com.eldatec.libs.billing.internal.ConsumeOperation

interface IBilling {
    fun onDestroy()
    fun checkIfBillingIsAvailable(): Boolean
    fun requestPurchase(productId: String, activity: Activity)
    fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?)
    fun requestSubscription(productId: String, activity: Activity)
    /**
     * Both the idsToReplace array and its elements may be null.
     */
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String?>?)
    fun consumeProduct(consumeOperation: ConsumeOperation)
    fun resetSubscriptionExpirations()
    fun updateProductsList()
    fun getProductsList(): List<ProductInfo>
    fun getProduct(productId: String): ProductInfo?
    fun updatePurchasesList()
    fun getPurchases(): List<PurchaseInfo>
    fun getPurchase(productId: String): PurchaseInfo?
}
