/*
 * One store product as the game sees it: id, title, formatted price and currency code.
 */
package com.eldatec.libs.billing

data class ProductInfo(val productId: String, val title: String, val price: String, val currencyCode: String)
