package com.eldatec.libs.billing.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Google Play implementation of [IBilling].
 */
class GoogleBilling internal constructor(
    private val billingClient: BillingClient,
    internal val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    internal val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    internal val purchaseHandler: UpdatePurchaseHandler,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val validator: ReceiptVerifier,
    private val purchaseConsumer: PurchaseConsumer,
    private val purchasedProductsManager: PurchasedProductsManager,
    internal val retryHandler: RetryHandler,
    private val debug: Boolean,
    context: Context
) : IBilling {

    /**
     * One thread runs every task passed to executeWhenInitialized, so queries, consumes and list
     * updates run one at a time in the order they were queued.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * An empty set is read as "products not loaded yet" by executeWhenProductsLoaded, which then
     * starts a list update before running the purchase request.
     */
    internal var currentProducts: Set<ProductDetails> = emptySet()
    /**
     * The same map instance is handed to purchaseUpdated and to each PurchaseQuery. A new request
     * for the same product id overwrites the earlier params.
     */
    private val analyticsParamsByProductId: MutableMap<String, Map<String, String>> =
        mutableMapOf()
    private var currencyCode: String = ""

    /**
     * setupListener is used as the success action of the first connection, and again after every
     * reconnect in executeWhenInitialized.
     */
    private val setupListener by lazy { SetupListener(this) }
    internal val defaultQueryListener by lazy { DefaultQueryListener(this) }

    init {
        // The subscription cache is set up before the first connection attempt, and onDestroy
        // tears it down.
        SubscriptionCache.Init(context, debug)
        startServiceConnection(setupListener)
    }

    /**
     * The value is kept here for later PurchaseQuery instances and also forwarded to the purchase
     * update listener.
     */
    private fun setCurrencyCode(value: String) {
        currencyCode = value
        purchaseUpdated.setCurrencyCode(value)
    }

    /**
     * Start the service connection.
     */
    internal fun startServiceConnection(executeOnSuccess: Runnable) {
        billingClient.startConnection(ServiceConnectionListener(this, executeOnSuccess))
    }

    /**
     * Implement cleanup when game is destroyed
     */
    @Synchronized
    override fun onDestroy() {
        // Shutdown background thread for verification operations
        validator.stopVerifier()
        executor.shutdown()
        billingClient.endConnection()
        SubscriptionCache.destroy()
    }

    /**
     * Check if the billing client is ready
     *
     * @return True if the billing client is ready
     */
    override fun checkIfBillingIsAvailable(): Boolean = billingClient.isReady

    /**
     * Request a purchase of the given productId
     *
     * @param productId product to purchase
     */
    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId,activity,null,emptyMap())
    }

    /**
     * Request a purchase of the given productId
     *
     * @param productId product to purchase
     * @param gameLocation place where user is in the game when making the purchase attempt
     * @param customTrackingParams custom tracking parameters to log with purchase analytics
     */
    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        // setupPurchase checks availability against currentProducts, so the product list must be
        // loaded before this body runs.
        executeWhenProductsLoaded(Runnable {
            Logger.log(this, "Requesting purchase; productId=$productId")
            try {
                // When this throws, setupPurchase has already sent the failure to analytics and
                // the listener, so returning is enough.
                setupPurchase(productId, gameLocation, customTrackingParams, isSubs = false)
            } catch (e: ProductNotAvailableException) {
                return@Runnable
            }
            val purchaseParamsBuilder = BillingFlowParams.newBuilder()
            val params = currentProducts.find { it.productId == productId }?.let {
                ProductDetailsParams.newBuilder().setProductDetails(it).build()
            }
            if (params != null) {
                purchaseParamsBuilder.setProductDetailsParamsList(listOf(params))
            }
            launchBillingFlow(productId, activity, purchaseParamsBuilder)
        })
    }

    /**
     * Request subscription to the given productId
     *
     * @param productId product to subscribe to
     */
    override fun requestSubscription(productId: String, activity: Activity) {
        requestSubscription(productId, activity, null, emptyMap(), null)
    }

    /**
     * Request subscription to the given productId
     *
     * @param productId product to subscribe to
     * @param gameLocation place where user is in the game when making the purchase attempt
     * @param customTrackingParams custom tracking parameters to log with purchase analytics
     * @param idsToReplace product ids to replace with productId (upgrade/downgrade situations)
     */
    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String?>?) {
        executeWhenProductsLoaded(Runnable {
            Logger.log(this, "Requesting subscription; productId=$productId")
            try {
                setupPurchase(productId, gameLocation, customTrackingParams, isSubs = true)
            } catch (e: ProductNotAvailableException) {
                return@Runnable
            }
            val purchaseParamsBuilder = BillingFlowParams.newBuilder()
            val params = currentProducts.find { it.productId == productId }?.let {
                // The first subscription offer is used, and an empty token is passed when the
                // product has none.
                ProductDetailsParams.newBuilder().
                setOfferToken(it.subscriptionOfferDetails?.firstOrNull()?.offerToken?:"").
                setProductDetails(it).build()
            }
            if (params != null) {
                purchaseParamsBuilder.setProductDetailsParamsList(listOf(params))
            }
            //get original purchase
            val oldToken = if (idsToReplace?.isNotEmpty() == true)
                purchasedProductsManager.getPurchase(idsToReplace.getOrNull(0) ?: "")?.token
            else
                purchasedProductsManager.getPurchase("")?.token
            // A replacement update is attached only when an earlier purchase token is found.
            // Otherwise the flow is a plain new subscription.
            if (!oldToken.isNullOrEmpty()) {
                val updateParams = SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldToken)
                    // 1 = immediate replacement with time proration
                    .setReplaceProrationMode(1)
                    .build()
                purchaseParamsBuilder.setSubscriptionUpdateParams(updateParams)
            }
            launchBillingFlow(productId, activity, purchaseParamsBuilder)
        })
    }

    /**
     * Purchase initiation is logged even for unknown products. On a miss, the retry wait is reset,
     * a FAILED result goes to the listener, and this throws. On success, the params are stored
     * before the current product is set.
     */
    @Throws(ProductNotAvailableException::class)
    private fun setupPurchase(productId: String, gameLocation: String?, customTrackingParams: Map<String, String>?, isSubs: Boolean) {
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        if (!isProductAvailable(productId)) {
            retryHandler.resetWaitTime() // Reset retry handler
            sendProductNotFoundEvent(productId, gameLocation)
            throw ProductNotAvailableException()
        }
        // A null map is stored as empty, so the update listener never sees a null entry.
        analyticsParamsByProductId[productId] = customTrackingParams ?: emptyMap()
        purchaseUpdated.setAnalyticsParams(analyticsParamsByProductId)
        val currentProduct = PurchaseInfo(productId = productId, isSubs = isSubs)
        purchaseUpdated.setCurrentProduct(currentProduct)
    }

    private fun isProductAvailable(productId: String): Boolean {
        return getProduct(productId) != null
    }

    private fun sendProductNotFoundEvent(productId: String, gameLocation: String?) {
        billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
        billingListener.onPurchaseFinished(PurchaseInfo(productId = productId), BillingListener.PurchaseResult.FAILED)
    }

    private fun launchBillingFlow(productId: String, activity: Activity, purchaseParams: BillingFlowParams.Builder) {
        Logger.log(this, "Google billing launching purchase")
        // Only failures to launch are reported here. The purchase outcome arrives later through
        // the purchase update listener.
        val billingResult = billingClient.launchBillingFlow(activity, purchaseParams.build())

        // Check whether the billing flow failed to launch.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, billingResult.responseCode, billingResult.debugMessage)
            billingListener.onPurchaseFinished(PurchaseInfo(productId = productId), BillingListener.PurchaseResult.FAILED)
        }
        // Message is received after purchase is complete.
    }

    /**
     * Public method will attempt a standard consume, for all previous purchases.
     * Will verify with google the actual purchased products
     * that are owned by the user at the moment of calling
     */
    fun consumeAllPurchases() {
        queryPurchases(object: OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                for (purchase in purchases) {
                    // Local purchase state is updated from the query before each consume flow
                    // starts.
                    purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                    startConsumeFlow(purchase.productId)
                    billingAnalytics.onConsumeRequested(purchase.productId)
                }
            }
        })
    }

    /**
     * Consume the given product.
     *
     * @param consumeOperation consume operation; should have a productID with its values
     */
    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val productId: String = consumeOperation.productId
        billingAnalytics.onConsumeRequested(productId)
        Logger.log(this, "Consuming product; productId=%s", productId)
        queryPurchases(
            object : OnQueryPurchasesListener {
                override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                    // The handler records the queried purchases first, so the consumer runnable
                    // below works from the refreshed purchase state.
                    purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                    // Start consume flow
                    startConsumeFlow(productId)
                }
            })
    }

    /**
     * For a product, the consumption flow will execute consumption after
     * verifying it with Google.
     * Can be started by the single or multi mode.
     *
     * @param productId
     */
    private fun startConsumeFlow(productId: String) {
        // A null runnable means there is nothing to consume for this product, and nothing is
        // queued.
        purchaseConsumer.getConsumeRunnable(productId)?.let {
            executeWhenInitialized(it)
        }
    }

    /**
     * Reset subscription expiration stored in shared prefs
     */
    override fun resetSubscriptionExpirations() {
        // In debug builds a failure here is rethrown wrapped. Otherwise it is only logged and the
        // reset is left partial.
        try {
            validator.removeAllSubscriptions()
            SubscriptionCache.getInstance().resetSubscriptionExpirations()
        } catch (e: Exception) {
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this, e)
            }
        }
    }

    /**
     * Update product list from Google
     */
    override fun updateProductsList() {
        Logger.log(this, "Updating product list")
        // The reset makes this explicit update start from the handler's initial wait time rather
        // than one left by earlier retries.
        retryHandler.resetWaitTime() // Reset retry handler
        startProductsListUpdate()
    }

    private fun startProductsListUpdate(onComplete: () -> Unit = ProductsListUpdateComplete) {
        executeWhenInitialized(ProductsListUpdateTask(this, onComplete))
    }

    internal fun setCurrency() {
        // The currency of whichever product comes first in the set is used for everything.
        // Analytics gets it only once, while the local code is overwritten on every call.
        currentProducts.firstOrNull()?.toProductInfo()?.currencyCode?.let {
            if (!billingAnalytics.isCurrencySet) {
                billingAnalytics.setCurrency(it)
            }
            setCurrencyCode(it)
        }
    }

    /**
     * Return current products list
     *
     * @return current list of products
     */
    override fun getProductsList(): List<ProductInfo> = currentProducts.map { it.toProductInfo() }

    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this, "Retrieving product; productId=$productId")
        return currentProducts.find { it.productId == productId }?.toProductInfo()
    }

    /**
     * Update local purchase list with Google's purchases.
     */
    override fun updatePurchasesList() {
        // Local purchases and subscription expirations are cleared before querying, so the
        // restored list reflects only what the fresh query returns.
        executeWhenInitialized(Runnable {
            Logger.log(this, "Updating purchases")
            validator.removeAllPurchases()
            resetSubscriptionExpirations()
            billingAnalytics.onRestorePurchasesRequested()
            queryPurchases(defaultQueryListener)
        })
    }

    /**
     * Return a list of local purchases
     *
     * @return list of local purchases
     */
    override fun getPurchases(): List<PurchaseInfo> = purchasedProductsManager.getPurchasedProducts()

    /**
     * Return a local purchase
     */
    override fun getPurchase(productId: String): PurchaseInfo? = purchasedProductsManager.getPurchase(productId)

    /** Execute the given [Runnable] when the billing client is initialized.  */
    private fun executeWhenInitialized(runnable: Runnable) {
        // When the client is not ready, a reconnect runs setupListener first and only then queues
        // the task. The task is never run on the calling thread.
        if (checkIfBillingIsAvailable()) {
            executor.execute(runnable)
        } else {
            // Reset retry handler.
            retryHandler.resetWaitTime()
            startServiceConnection(Runnable {
                setupListener.run()
                executor.execute(runnable)
            })
        }
    }

    /** Execute the given [Runnable] when we have a list of purchaseable products.  */
    private fun executeWhenProductsLoaded(runnable: Runnable) {
        // With products present the runnable runs right away on the caller's thread. Otherwise it
        // runs from the list update callback.
        if (currentProducts.isEmpty()) {
            // We need products info to be loaded first and then run the runnable
            startProductsListUpdate(ProductsLoadedCallback(runnable))
        } else {
            runnable.run()
        }
    }

    internal fun queryProductDetailsAsync(itemType: String, productIdList: List<String>, listener: ProductDetailsResponseListener) {
        // Every id in the list is queried with the same product type.
        val productList = productIdList.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(itemType).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(params, ProductDetailsCallback(listener))
    }

    internal fun queryPurchases(listener: OnQueryPurchasesListener) {
        // Each query gets its own RetryHandler on a new one-thread scheduled pool, separate from
        // the shared retryHandler. currencyCode is read at call time, so a query started before
        // setCurrency carries the old value.
        executeWhenInitialized(
            PurchaseQuery(
                billingClient = billingClient,
                billingAnalytics = billingAnalytics,
                listener = listener,
                currencyCode = currencyCode,
                retryHandler = RetryHandler(Executors.newScheduledThreadPool(1)),
                purchasedProductsManager = purchasedProductsManager,
                analyticsParamsByProductId = analyticsParamsByProductId
            )
        )
    }

    /**
     * The same builder, or null, is given to both the receipt and subscription verifiers.
     */
    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        validator.payloadBuilder = payloadBuilder
        subscriptionVerifier.payloadBuilder = payloadBuilder
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        validator.customPlayerIdProvider = customPlayerIdProvider
    }

    fun setAdId(adId: String) {
        validator.setAdId(adId)
    }
}
