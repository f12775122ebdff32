package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Reads and writes a user data block kept in the RC, as raw bytes.
 */
internal class CustomDataDecoder : ParamCodec<ByteArray> {

    /**
     * The data follows the type and length bytes. The length is capped by the bytes actually
     * received.
     */
    override fun decode(bytes: ByteArray): ByteArray {
        val start = DefaultConfig.packetPrefix.size + 2
        val len = minOf(
            ByteConverter.byteToInt(bytes[start - 1]),
            bytes.size - start
        ).coerceAtLeast(0)
        val data = ByteArray(len)
        System.arraycopy(bytes, start, data, 0, len)
        return data
    }

    override fun encode(data: ByteArray?): ByteArray {
        // Null, empty and over-long data (the length byte holds 255 at most) produce an empty
        // array rather than a packet.
        if (data == null || data.isEmpty() || data.size > 255) return byteArrayOf()
        return RcFrame.build(0xB7, data)
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(0xB6)
    }
}
