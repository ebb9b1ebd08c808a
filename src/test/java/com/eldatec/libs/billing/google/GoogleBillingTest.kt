/*
 * Drives GoogleBilling end to end against the stub Play store (PlayStore) and a local
 * VerificationServer, under Robolectric with a GraphicsPlatformActivity. Each purchase outcome
 * reaches the test through the BillingListener as a productId-to-result pair in a blocking queue,
 * and the test waits on that queue. Effects that only show up later are polled for: log counts,
 * server requests and store contents. Setup fills the catalogue, lets the store accept payments
 * and builds the billing through the activity. It then waits for the billing executor before any
 * test runs.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.beltatia.graphics.GraphicsPlatformActivity
import com.beltatia.graphics.StartExample
import com.beltatia.server.VerificationServer
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingListener.PurchaseResult.*
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.internal.ConsumeOperation
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GoogleBillingTest {
    /**
     * The listener may be called off the test thread, so a blocking queue hands each
     * productId/result pair to result().
     */
    private val results = LinkedBlockingQueue<Pair<String, BillingListener.PurchaseResult>>()
    private val listener = BillingListener { purchase, result -> results += purchase.productId to result }
    private val server = VerificationServer()
    private val controller = Robolectric.buildActivity(GraphicsPlatformActivity::class.java)
    private val activity get() = controller.get()
    private lateinit var billing: GoogleBilling

    @Before
    fun start() {
        StartExample.fillCatalogue()
        PlayStore.pays = true
        billing = controller.create().get().initBilling(StartExample.PRODUCT_IDS, server.url, listener)
        // Blocks until an empty task submitted to billing.executor has run, so setup returns only
        // once the executor has reached it.
        billing.executor.submit {}.get()
    }

    @After
    fun stop() {
        // Some tests destroy the controller themselves, and destroying it twice is skipped.
        if (!activity.isDestroyed) controller.destroy()
        server.stop()
    }

    private fun await(condition: () -> Boolean) {
        // Checks up to 1000 times with 10 ms sleeps, so it fails after roughly 10 seconds.
        repeat(1000) { if (condition()) return else Thread.sleep(10) }
        fail("timed out")
    }

    /**
     * Gives null after 10 seconds with no answer, so the assertion fails instead of hanging.
     */
    private fun result() = results.poll(10, TimeUnit.SECONDS)

    /**
     * The value requestPurchase returns is dropped; the outcome is read from the listener queue
     * instead.
     */
    private fun buy(productId: String) = billing.requestPurchase(productId, activity).let { result() }

    private fun subscribe(productId: String, vararg idsToReplace: String?) =
        billing.requestSubscription(productId, activity, null, null, arrayOf(*idsToReplace)).let { result() }

    /**
     * Counts the log lines under the tag that start with prefix.
     */
    private fun logs(tag: String, prefix: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(prefix) }

    /**
     * Each stub purchase is expected to hold exactly one product; single() throws otherwise.
     */
    private fun owned(type: String) = PlayStore.owned.getValue(type).values.map { it.products.single() }

    @Test
    fun startsWithTheOwnedPurchasesAndStops() {
        assertTrue(billing.checkIfBillingIsAvailable())
        assertEquals("gems" to SUCCESS, buy("gems"))
        controller.destroy()
        // Once the activity is destroyed, the subscription cache instance is gone.
        assertTrue(runCatching { SubscriptionCache.getInstance() }.isFailure)
        val restarted = Robolectric.buildActivity(GraphicsPlatformActivity::class.java).create()
        val billing = restarted.get().initBilling(StartExample.PRODUCT_IDS, server.url, listener)
        await { billing.getPurchase("gems") != null }
        restarted.destroy()
    }

    @Test
    fun listsProductsAndSetsTheCurrencyOnce() {
        assertEquals(ProductInfo("gems", "Gems", "€0.99", "EUR"), billing.getProduct("gems"))
        assertEquals(ProductInfo("vip", "VIP", "€2.99", "EUR"), billing.getProductsList()[2])
        assertNull(billing.getProduct("nope"))
        billing.updateProductsList()
        // Two completion logs means the load at start plus this update, yet the currency is logged
        // only once.
        await { logs("ProductsListUpdateComplete", "Products") == 2 }
        assertEquals(1, logs("BillingAnalytics", "currency"))
    }

    @Test
    fun buysAndKeepsThePurchase() {
        assertEquals("gems" to SUCCESS, buy("gems"))
        assertEquals(PlayStore.owned.getValue(INAPP).keys.single(), billing.getPurchase("gems")?.token)
    }

    @Test
    fun subscribesAndReplacesAnOwnedSubscription() {
        assertEquals("vip" to SUCCESS, subscribe("vip"))
        // The server sets expiry to purchase time plus its 30-day default period, so it lies in
        // the future.
        assertTrue(SubscriptionCache.getInstance().getExpiry(billing.getPurchase("vip")!!.token!!) > System.currentTimeMillis())
        // The stub store drops the token being replaced, so only vip_plus stays owned.
        assertEquals("vip_plus" to SUCCESS, subscribe("vip_plus", "vip"))
        assertEquals(listOf("vip_plus"), owned(SUBS))
    }

    @Test
    fun consumesSoTheProductCanBeBoughtAgain() {
        assertEquals("gems" to SUCCESS, buy("gems"))
        // The store answers ITEM_ALREADY_OWNED, and the listener gets FAILED.
        assertEquals("gems" to FAILED, buy("gems"))
        billing.consumeProduct(ConsumeOperation("gems"))
        await { billing.getPurchase("gems") == null && owned(INAPP).isEmpty() }
        assertEquals("gems" to SUCCESS, buy("gems"))
        assertEquals("coins" to SUCCESS, buy("coins"))
        billing.consumeAllPurchases()
        await { billing.getPurchases().isEmpty() && owned(INAPP).isEmpty() }
    }

    @Test
    fun restoresWhatTheStoreOwns() {
        assertEquals("gems" to SUCCESS, buy("gems"))
        assertEquals("vip" to SUCCESS, subscribe("vip"))
        // Removes gems from the store behind the billing's back, so the refresh must drop it
        // locally.
        PlayStore.owned.getValue(INAPP).clear()
        billing.updatePurchasesList()
        await { billing.getPurchases().map { it.productId } == listOf("vip") && server.requests.size == 3 }
    }

    @Test
    fun resetExpirationsMakesTheNextCheckAskTheServer() {
        assertEquals("gems" to SUCCESS, buy("gems"))
        assertEquals("vip" to SUCCESS, subscribe("vip"))
        billing.consumeProduct(ConsumeOperation("coins"))
        // Four verifications but only two server requests, so the rechecks after the purchases are
        // answered without the server.
        await { logs("BillingAnalytics", "purchase_verified") == 4 }
        assertEquals(2, server.requests.size)
        billing.resetSubscriptionExpirations()
        billing.consumeProduct(ConsumeOperation("coins"))
        await { logs("BillingAnalytics", "purchase_verified") == 6 }
        // After the reset, only vip goes back to the server; gems is not asked again.
        assertEquals(listOf("gems", "vip", "vip"), server.requests.map { it.getString("productId") })
    }

    @Test
    fun sendsPayloadPlayerIdAndAdIdWithTheVerification() {
        billing.setPayloadBuilder { "payload-$it" }
        billing.setCustomPlayerIdProvider { "player-1" }
        billing.setAdId("ad-1")
        assertEquals("gems" to SUCCESS, buy("gems"))
        assertEquals(listOf("payload-gems", "player-1", "ad-1"), listOf("payload", "playerId", "adId").map(server.requests.single()::getString))
    }

    @Test
    fun failuresReachTheListenerAndFailedStoreAnswersAreRetried() {
        assertEquals("nope" to FAILED, buy("nope"))
        // The store's next answer, which here is the launch of the flow, comes back as ERROR.
        PlayStore.failNext.set(true)
        assertEquals("gems" to FAILED, buy("gems"))
        PlayStore.pays = false
        assertEquals("gems" to CANCELED, buy("gems"))
        // The token "forged" is not held by the store, so the server answers invalid and the
        // purchase is neither reported as a success nor kept.
        billing.purchaseHandler.handlePurchasesUpdate(OK, listOf(PurchaseCompat("gems", "forged", false)), true, emptyMap())
        assertEquals("gems" to FAILED, result())
        assertNull(billing.getPurchase("gems"))
        PlayStore.pays = true
        // With a zero period, expiry equals the purchase time, already past, so the subscription
        // is refused.
        server.periodMs = 0
        assertEquals("vip" to FAILED, subscribe("vip"))
        assertNull(billing.getPurchase("vip"))
        PlayStore.owned.getValue(INAPP)["t1"] = Purchase(listOf("gems"), "t1", System.currentTimeMillis())
        // Fails the first store answer of the refresh; the await only passes if the billing
        // retries.
        PlayStore.failNext.set(true)
        billing.updatePurchasesList()
        await { billing.getPurchase("gems") != null }
    }
}
