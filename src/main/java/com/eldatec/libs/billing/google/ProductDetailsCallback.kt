package com.eldatec.libs.billing.google

import com.android.billingclient.api.ProductDetailsResponseListener

/** Hands the store's answer on to [listener]. */
class ProductDetailsCallback(listener: ProductDetailsResponseListener) : ProductDetailsResponseListener by listener
