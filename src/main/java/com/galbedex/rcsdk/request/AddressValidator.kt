/*
 * Checks address text by splitting it on dots and testing each part; leading zeros such as "010"
 * pass, while signs, spaces and empty parts fail.
 */
package com.galbedex.rcsdk.request

/**
 * IPv4 addresses in dotted-decimal form.
 */
object AddressValidator {
    /**
     * True for four dot-separated decimal numbers 0..255, e.g. "192.168.1.10".
     */
    fun isValid(address: String): Boolean {
        val parts = address.split(".")
        return parts.size == 4 && parts.all { part ->
            part.length in 1..3 && part.all { it in '0'..'9' } && part.toInt() <= 255
        }
    }
}
