/*
 * Keeps one process-wide instance, set by Init and cleared by destroy. getInstance throws
 * IllegalStateException before Init or after destroy. Expiries are stored under the token as key
 * and compared with System.currentTimeMillis by their users, and an unknown token reads as 0.
 */
package com.eldatec.libs.billing.google

import android.content.Context
import android.content.SharedPreferences
import com.eldatec.libs.core.Logger

/** Each subscription's expiry by purchase token, kept in SharedPreferences. */
class SubscriptionCache private constructor(private val preferences: SharedPreferences, private val debug: Boolean) {
    fun getExpiry(token: String) = preferences.getLong(token, 0)

    fun setExpiry(token: String, expiry: Long) {
        if (debug) Logger.log(this, "Subscription expiry; token=%s, expiry=%d", token, expiry)
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putLong(token, expiry).apply()
    }

    /**
     * Clears every key in the subscription_cache preferences, not only tokens set here.
     */
    fun resetSubscriptionExpirations() = preferences.edit().clear().apply()

    companion object {
        @Volatile private var instance: SubscriptionCache? = null

        fun Init(context: Context, debug: Boolean) {
            instance = SubscriptionCache(context.getSharedPreferences("subscription_cache", Context.MODE_PRIVATE), debug)
        }

        fun getInstance() = checkNotNull(instance) { "SubscriptionCache is not initialised" }

        fun destroy() {
            instance = null
        }
    }
}
