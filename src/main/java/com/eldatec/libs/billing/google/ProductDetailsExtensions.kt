package com.eldatec.libs.billing.google

import com.android.billingclient.api.ProductDetails
import com.eldatec.libs.billing.ProductInfo

/** A subscription's price is that of its first offer's first pricing phase. */
fun ProductDetails.toProductInfo(): ProductInfo {
    val price = oneTimePurchaseOfferDetails?.let { it.formattedPrice to it.priceCurrencyCode }
        ?: subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.let { it.formattedPrice to it.priceCurrencyCode }
        ?: ("" to "")
    return ProductInfo(productId, title, price.first, price.second)
}
