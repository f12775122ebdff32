/*
 * Returns the reply bytes decoded as UTF-8 text, unchanged. It has no query or write form, so both
 * builders return empty arrays.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec

class StringCodec : ParamCodec<String> {

    override fun decode(bytes: ByteArray): String {
        return String(bytes)
    }

    override fun buildQuery(): ByteArray {
        return ByteArray(0)
    }

    override fun encode(t: String?): ByteArray {
        return ByteArray(0)
    }
}
