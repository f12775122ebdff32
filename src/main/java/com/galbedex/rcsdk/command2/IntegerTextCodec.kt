/*
 * Parses the whole reply as decimal text, for example "42" becomes 42, and returns 0 for anything
 * toIntOrNull rejects. It has no query or write form.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec

class IntegerTextCodec : ParamCodec<Int> {
    override fun decode(bytes: ByteArray): Int {
        return String(bytes).toIntOrNull() ?: 0
    }

    override fun buildQuery(): ByteArray {
        return ByteArray(0)
    }

    override fun encode(t: Int?): ByteArray {
        return ByteArray(0)
    }
}
