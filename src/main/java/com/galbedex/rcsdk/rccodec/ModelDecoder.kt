/*
 * Builds the 0xA0 model query and reads the model name from the reply's payload. encode is empty
 * because the model is only read.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.ByteConverter

/**
 * Queries and decodes the RC's model name. RcInfoLink takes only 0xA0 and 0xA1 replies, so the query
 * is 0xA0 (0xA1 is the version).
 */
internal class ModelDecoder : ParamCodec<String> {

    /**
     * The name is the frame's payload. Unlike StringCodec, its length byte is read unsigned.
     */
    override fun decode(bytes: ByteArray): String {
        // A null result from bytesToString becomes an empty name.
        return ByteConverter.bytesToString(RcFrame.payload(bytes)) ?: ""
    }

    override fun encode(str: String?): ByteArray {
        // The model is only queried, so there is nothing to encode.
        return byteArrayOf()
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(0xA0)
    }
}
