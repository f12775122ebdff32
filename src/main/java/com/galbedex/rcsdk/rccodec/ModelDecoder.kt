package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Queries and decodes the RC's model name. RcLink2 takes only 0xA0 and 0xA1 replies, so the query
 * is 0xA0 (0xA1 is the version).
 */
internal class ModelDecoder : ParamCodec<String> {

    /**
     * The name follows the type and length bytes, as in StringCodec. The length is capped by the
     * bytes actually received.
     */
    override fun decode(bytes: ByteArray): String {
        val start = DefaultConfig.packetPrefix.size + 2
        val len = minOf(
            ByteConverter.byteToInt(bytes[start - 1]),
            bytes.size - start
        ).coerceAtLeast(0)
        val data = ByteArray(len)
        System.arraycopy(bytes, start, data, 0, len)
        return ByteConverter.bytesToString(data) ?: ""
    }

    override fun encode(str: String?): ByteArray {
        // The model is only queried, so there is nothing to encode.
        return byteArrayOf()
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(0xA0)
    }
}
