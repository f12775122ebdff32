/*
 * Reads the block with the 0xB6 query and writes it with a 0xB7 frame that carries the bytes
 * unchanged. decode hands back the payload of the reply.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec

/**
 * Reads and writes a user data block kept in the RC, as raw bytes.
 */
internal class CustomDataDecoder : ParamCodec<ByteArray> {

    /**
     * The data is the frame's payload.
     */
    override fun decode(bytes: ByteArray): ByteArray {
        return RcFrame.payload(bytes)
    }

    override fun encode(data: ByteArray?): ByteArray {
        // Null, empty and over-long data (the length byte holds 255 at most) produce an empty
        // array rather than a packet.
        if (data == null || data.isEmpty() || data.size > 255) return byteArrayOf()
        // The bytes form the whole payload, 1 to 255 of them.
        return RcFrame.build(0xB7, data)
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(0xB6)
    }
}
