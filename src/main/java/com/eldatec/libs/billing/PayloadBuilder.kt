package com.eldatec.libs.billing

/** Gives the extra payload sent with a purchase's verification. */
fun interface PayloadBuilder {
    fun buildPayload(productId: String): String
}
