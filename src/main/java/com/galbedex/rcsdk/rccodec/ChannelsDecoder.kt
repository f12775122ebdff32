/*
 * Builds the 0xA3 channels query and turns its reply into channel values. encode is empty because
 * nothing is set.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Queries and decodes the RC's channel values, e.g. 1000..2000.
 */
internal class ChannelsDecoder : ParamCodec<IntArray> {

    /**
     * Reads the type byte, a length byte, then 2 bytes per channel, high byte first. The count is
     * capped by the bytes actually received, so a short packet gives fewer channels.
     */
    override fun decode(bytes: ByteArray): IntArray {
        val pos = DefaultConfig.packetPrefix.size + 1
        val length = ByteConverter.byteToInt(bytes[pos])
        // For example, a length byte of 8 gives 4 channels, but with only 5 bytes after it, min(4,
        // 2) gives 2. An odd length drops its last byte.
        val count = minOf(length / 2, (bytes.size - pos - 1) / 2).coerceAtLeast(0)
        return IntArray(count) {
            val offset = pos + 1 + it * 2
            // High byte first: 0x03 then 0xE8 gives 3 * 256 + 232 = 1000.
            ByteConverter.byteToInt(bytes[offset]) * 256 + ByteConverter.byteToInt(bytes[offset + 1])
        }
    }

    override fun encode(channels: IntArray?): ByteArray {
        // The channels are only queried, so there is nothing to encode.
        return byteArrayOf()
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(CHANNELS_TYPE.toInt())
    }

    companion object {
        /**
         * The reply to the query and the frames the H16 pushes on RC2 carry this type.
         */
        val CHANNELS_TYPE = 0xA3.toByte()
    }
}
