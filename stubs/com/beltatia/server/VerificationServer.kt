// Stand-in for the game's receipt verification server, on 127.0.0.1: a receipt is valid only for a token
// that the store issued for that product and still holds; it expires its purchase time plus [periodMs].
package com.beltatia.server

import com.android.billingclient.api.PlayStore
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class VerificationServer(@Volatile var periodMs: Long = 30L * 24 * 3600 * 1000) {
    /** Each request's body, as received. */
    val requests = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/verify"

    init {
        server.createContext("/verify") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            requests += request
            val purchase = PlayStore.holds(request.getString("productId"), request.getString("token"))
            val answer = JSONObject().put("valid", purchase != null).put("expiry", (purchase?.purchaseTime ?: 0) + periodMs)
            val body = answer.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
