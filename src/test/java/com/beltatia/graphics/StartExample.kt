/*
 * Launches the graphics activity with device values taken from system properties, with defaults.
 * It then fills the fake PlayStore catalogue, starts a VerificationServer and calls initBilling on
 * the activity. It polls until products load, buys gems and subscribes to vip, and waits up to 10
 * seconds for both results. It then queries purchases again, prints them, and destroys the
 * activity before stopping the server.
 */
package com.beltatia.graphics

import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.beltatia.server.VerificationServer
import com.eldatec.libs.billing.BillingListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The start: plays the hosts' part (device, Unity, the game's scripts) and prints what the program does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGpu::class])
class StartExample {
    companion object {
        /**
         * All four ids are requested, and fillCatalogue adds an entry for each.
         */
        val PRODUCT_IDS = arrayOf("gems", "coins", "vip", "vip_plus")

        fun fillCatalogue() {
            // The store is reset first so products left from another run do not add to the
            // catalogue.
            PlayStore.reset()
            PlayStore.catalogue += listOf(ProductDetails("gems", INAPP, "Gems", "€0.99", "EUR"), ProductDetails("coins", INAPP, "Coins", "€4.99", "EUR"),
                ProductDetails("vip", SUBS, "VIP", "€2.99", "EUR"), ProductDetails("vip_plus", SUBS, "VIP+", "€5.99", "EUR"))
        }
    }

    @Test
    fun start() {
        val p = System.getProperties()
        val controller = GraphicsPlatformActivityTest.launch(p.getProperty("device.manufacturer", "Google"), p.getProperty("device.model", "Pixel 7"),
            p.getProperty("device.gpu", "Mali-G710"), p.getProperty("device.api", "33").toInt(), p.getProperty("unity.args"))
        val activity = controller.get()
        println("Unity command line: ${activity.intent.getStringExtra("unity")}")

        fillCatalogue()
        val server = VerificationServer()
        // The count of two covers the gems purchase and the vip subscription.
        val finished = CountDownLatch(2)
        val billing = activity.initBilling(PRODUCT_IDS, server.url, BillingListener { purchase, result ->
            println("Purchase ${purchase.productId}: $result")
            finished.countDown()
        })
        // The loop polls with no timeout until the product list is not empty.
        while (billing.getProductsList().isEmpty()) Thread.sleep(10)
        billing.getProductsList().forEach { println("Product ${it.productId}: ${it.title}, ${it.price} (${it.currencyCode})") }
        billing.requestPurchase("gems", activity)
        billing.requestSubscription("vip", activity)
        // The await result is ignored, so the run goes on after 10 seconds even if a result is
        // missing.
        finished.await(10, TimeUnit.SECONDS)
        billing.updatePurchasesList()
        // Each empty task is waited for with get, so this returns only after the executor has
        // reached both tasks.
        repeat(2) { billing.executor.submit {}.get() }
        println("Restored purchases: ${billing.getPurchases()}")
        // destroy runs BillingActivity.onDestroy, which calls billing.onDestroy.
        controller.destroy()
        server.stop()
        println("Billing stopped")
    }
}
