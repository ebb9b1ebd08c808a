/*
 * An exception type with no message or cause.
 */
package com.eldatec.libs.billing.google

class ProductNotAvailableException : Exception()
