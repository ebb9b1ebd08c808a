/*
 * initBilling builds a GoogleBilling through the factory, taking debug from the app's debuggable
 * flag. It keeps the instance for onDestroy and returns it. Calling initBilling again replaces the
 * kept instance, so only the latest one is destroyed with the activity.
 */
package com.eldatec.libs.billing.unity

import android.content.pm.ApplicationInfo
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.google.GoogleBillingFactory
import com.unity3d.player.UnityPlayerActivity

/** The game's activity: its scripts start billing here, and destroying it stops billing. */
open class BillingActivity : UnityPlayerActivity() {
    private var billing: GoogleBilling? = null

    fun initBilling(productIds: Array<String>, verificationUrl: String, listener: BillingListener): GoogleBilling {
        // Infix and binds tighter than !=, so this tests the masked debuggable bit.
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        return GoogleBillingFactory.create(this, productIds.toList(), verificationUrl, listener, debug).also { billing = it }
    }

    override fun onDestroy() {
        billing?.onDestroy()
        // Billing is stopped before the Unity activity's own teardown.
        super.onDestroy()
    }
}
