package com.eldatec.libs.billing.google

/** Run after each connection: loads the products and the owned purchases. */
class SetupListener(private val billing: GoogleBilling) : Runnable {
    override fun run() {
        billing.updateProductsList()
        billing.queryPurchases(billing.defaultQueryListener)
    }
}
