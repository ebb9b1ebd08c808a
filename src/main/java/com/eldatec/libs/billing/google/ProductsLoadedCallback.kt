package com.eldatec.libs.billing.google

/** Runs the request that waited for the products. */
class ProductsLoadedCallback(private val runnable: Runnable) : () -> Unit {
    override fun invoke() = runnable.run()
}
