/*
 * Carries the product id of a consume request for IBilling.consumeProduct.
 */
package com.eldatec.libs.billing.internal

class ConsumeOperation(val productId: String)
