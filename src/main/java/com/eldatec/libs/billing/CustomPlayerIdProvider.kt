package com.eldatec.libs.billing

/** Gives the player id sent with each verification. */
fun interface CustomPlayerIdProvider {
    fun getPlayerId(): String
}
