/*
 * Posts each purchase as JSON to the given URL, and the answer's valid flag and expiry decide the
 * result. All requests run in order on one thread, which stopVerifier ends. A valid answer's
 * expiry is kept per token, in separate maps for purchases and subscriptions, so that token is not
 * sent again until the map is cleared. A failed request or an invalid answer gives false and 0 and
 * is not cached, so it is asked again next time.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Verifies receipts with the game's server, on its own thread. */
class ReceiptVerifier(private val url: String) {
    /**
     * This is the default builder used by verify when the caller passes none.
     */
    var payloadBuilder: PayloadBuilder? = null
    var customPlayerIdProvider: CustomPlayerIdProvider? = null
    /**
     * Volatile because it is set from the caller's thread and read on the verifier thread.
     */
    @Volatile private var adId: String? = null
    private val thread = Executors.newSingleThreadExecutor()
    /** The answered expiry of each verified token; it is not asked again. */
    private val verifiedPurchases = ConcurrentHashMap<String, Long>()
    private val verifiedSubscriptions = ConcurrentHashMap<String, Long>()

    fun setAdId(adId: String) {
        this.adId = adId
    }

    /** [onResult] gets, on the verifier thread, the validity and expiry. */
    fun verify(purchase: PurchaseInfo, builder: PayloadBuilder? = payloadBuilder, onResult: (Boolean, Long) -> Unit) = thread.execute {
        // A null token is used as an empty-string key in the cache.
        val token = purchase.token ?: ""
        val verified = if (purchase.isSubs) verifiedSubscriptions else verifiedPurchases
        // For example, once a subscription token has been answered with expiry 5000, later calls
        // get true and 5000 from verifiedSubscriptions with no request.
        val expiry = verified[token] ?: request(purchase, builder)
        if (expiry != null) verified[token] = expiry
        onResult(expiry != null, expiry ?: 0)
    }

    private fun request(purchase: PurchaseInfo, builder: PayloadBuilder?): Long? = try {
        // org.json removes a key whose value is null, so a missing token, payload, player id or ad
        // id is left out of the body.
        val body = JSONObject().put("productId", purchase.productId).put("token", purchase.token).put("isSubs", purchase.isSubs)
            .put("payload", builder?.buildPayload(purchase.productId)).put("playerId", customPlayerIdProvider?.getPlayerId()).put("adId", adId)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // toByteArray encodes as UTF-8.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // For an error status, HttpURLConnection's inputStream throws, and the catch turns that
        // into null.
        val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // optLong gives 0 when expiry is absent, so such an answer is valid with expiry 0.
        if (answer.optBoolean("valid")) answer.optLong("expiry") else null
    } catch (e: Exception) {
        Logger.warn(this, e)
        null
    }

    fun removeAllPurchases() = verifiedPurchases.clear()

    fun removeAllSubscriptions() = verifiedSubscriptions.clear()

    fun stopVerifier() {
        // shutdownNow interrupts the running request and drops queued ones, whose onResult is then
        // never called.
        thread.shutdownNow()
    }
}
