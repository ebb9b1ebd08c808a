/*
 * Receives a result code, the queried purchases and the analytics parameters for each product id.
 */
package com.eldatec.libs.billing.google

interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>)
}
