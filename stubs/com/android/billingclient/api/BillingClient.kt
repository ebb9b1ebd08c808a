// Stand-in for Google Play Billing and its store, which no registry here serves: the members called.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** The store; a purchase flow is answered unpaid unless a test sets [pays]; [failNext] fails the next answer. */
object PlayStore {
    val catalogue = CopyOnWriteArrayList<ProductDetails>()
    val owned = mapOf(BillingClient.ProductType.INAPP to ConcurrentHashMap<String, Purchase>(), BillingClient.ProductType.SUBS to ConcurrentHashMap())
    @Volatile var pays = false
    val failNext = AtomicBoolean()

    /** The purchase with this token, if the store issued it for this product and still holds it. */
    fun holds(productId: String, token: String): Purchase? =
        owned.values.firstNotNullOfOrNull { it[token] }?.takeIf { productId in it.products }

    fun reset() {
        catalogue.clear()
        owned.values.forEach { it.clear() }
        pays = false
        failNext.set(false)
    }

    internal fun answer() = BillingResult(if (failNext.getAndSet(false)) ERROR else OK, "")
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder(private var listener: PurchasesUpdatedListener? = null) {
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    companion object { fun newBuilder(context: Context) = Builder() }

    @Volatile var isReady = false
        private set

    /**
     * The real client answers asynchronously and can later call onBillingServiceDisconnected; this
     * stub answers at once on the caller's thread and never disconnects.
     */
    fun startConnection(listener: BillingClientStateListener) {
        val result = PlayStore.answer()
        isReady = result.responseCode == OK
        listener.onBillingSetupFinished(result)
    }

    fun endConnection() { isReady = false }

    /**
     * This stub neither checks isReady nor answers asynchronously, whereas the real client reports
     * SERVICE_DISCONNECTED when it is not connected.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val wanted = params.productList.map { it.productId to it.productType }
        listener.onProductDetailsResponse(PlayStore.answer(), PlayStore.catalogue.filter { (it.productId to it.productType) in wanted })
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(PlayStore.answer(), PlayStore.owned.getValue(params.productType).values.toList())
    }

    /**
     * Removes the token from both product types, subscriptions included.
     */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val result = PlayStore.answer()
        if (result.responseCode == OK) PlayStore.owned.values.forEach { it.remove(params.purchaseToken) }
        listener.onConsumeResponse(result, params.purchaseToken)
    }

    /**
     * No store UI is shown: the outcome is fixed by pays, and the purchase update reaches the
     * listener before this method returns.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = PlayStore.answer()
        if (result.responseCode != OK) return result
        val product = params.productDetailsParamsList.first().productDetails
        val owned = PlayStore.owned.getValue(product.productType)
        val purchase = Purchase(listOf(product.productId), UUID.randomUUID().toString(), System.currentTimeMillis())
        val code = when {
            !PlayStore.pays -> USER_CANCELED
            owned.values.any { product.productId in it.products } -> ITEM_ALREADY_OWNED
            else -> {
                // Ignores the proration mode, so the old subscription is always replaced at once.
                params.subscriptionUpdateParams?.let { owned.remove(it.oldPurchaseToken) }
                owned[purchase.purchaseToken] = purchase
                OK
            }
        }
        listener.onPurchasesUpdated(BillingResult(code, ""), if (code == OK) listOf(purchase) else null)
        return result
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseTime: Long)

class ProductDetails(val productId: String, val productType: String, val title: String, formattedPrice: String, priceCurrencyCode: String) {
    class PricingPhase(val formattedPrice: String, val priceCurrencyCode: String)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    private val price = PricingPhase(formattedPrice, priceCurrencyCode)
    val oneTimePurchaseOfferDetails = price.takeIf { productType == BillingClient.ProductType.INAPP }
    val subscriptionOfferDetails = if (productType != BillingClient.ProductType.SUBS) null
        else listOf(SubscriptionOfferDetails("offer-$productId", PricingPhases(listOf(price))))
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }

fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) }

fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) }

fun interface ConsumeResponseListener { fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) }

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>, val subscriptionUpdateParams: SubscriptionUpdateParams?) {
    class Builder {
        private var list = emptyList<ProductDetailsParams>()
        private var update: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { update = params }
        fun build() = BillingFlowParams(list, update)
    }
    companion object { fun newBuilder() = Builder() }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder(private var details: ProductDetails? = null) {
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            /**
             * Ignores the offer token, so any token, or none, still launches the flow.
             */
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams(details!!)
        }
        companion object { fun newBuilder() = Builder() }
    }

    /** The store replaces the old subscription at once, whatever the mode. */
    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String) {
        class Builder(private var token: String = "") {
            fun setOldPurchaseToken(token: String) = apply { this.token = token }
            fun setReplaceProrationMode(mode: Int) = this
            fun build() = SubscriptionUpdateParams(token)
        }
        companion object { fun newBuilder() = Builder() }
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder(private var list: List<Product> = emptyList()) {
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { fun newBuilder() = Builder() }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder(private var id: String = "", private var type: String = "") {
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }
        companion object { fun newBuilder() = Builder() }
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder(private var type: String = "") {
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder(private var token: String = "") {
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}
