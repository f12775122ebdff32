/*
 * Builds the 0xAA query and the 0xAB set frame for the H12's channel settings. It converts between
 * the reply bytes and an H12ChannelSettings object with one entry per channel.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.remotecontroller.H12ChannelSettings
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Encodes and decodes the H12's 12 channel settings, 5 bytes per channel as in
 * ChannelSettingsCodec.
 */
internal class H12ChannelSettingsDecoder : ParamCodec<H12ChannelSettings> {

    /**
     * Reads the type byte, a length byte, then mapping, min, middle, max and reverse per channel.
     * Channels beyond the parsed count keep their defaults.
     */
    override fun decode(bytes: ByteArray): H12ChannelSettings {
        val settings = H12ChannelSettings()
        val pos = DefaultConfig.packetPrefix.size + 1
        val length = ByteConverter.byteToInt(bytes[pos])
        // Bounded by the length byte, the object's channel count and the bytes received. For
        // example, a length of 25 gives 5 channels, and a length of 60 with 12 channels gives 12.
        val count = minOf(
            length / 5,
            settings.channels.size,
            (bytes.size - pos - 1) / 5
        ).coerceAtLeast(0)

        var offset = pos + 1
        for (i in 0 until count) {
            val ch = settings.channels[i]
            // Indices are set 1-based, and only for parsed channels.
            ch.index = i + 1
            ch.mapping = ByteConverter.byteToInt(bytes[offset])
            // Stored in units of 10, so a byte of 100 becomes 1000.
            ch.min = ByteConverter.byteToInt(bytes[offset + 1]) * 10
            ch.middle = ByteConverter.byteToInt(bytes[offset + 2]) * 10
            ch.max = ByteConverter.byteToInt(bytes[offset + 3]) * 10
            // A zero byte means reversed, as in ChannelSettingsCodec.
            ch.reverse = ByteConverter.byteToInt(bytes[offset + 4]) == 0
            offset += 5
        }
        return settings
    }

    override fun encode(settings: H12ChannelSettings?): ByteArray {
        if (settings == null) return byteArrayOf()
        // mapping min middle max reverse per channel, 60 bytes for 12 channels
        val payload = ByteArray(settings.channels.size * 5)
        settings.channels.forEachIndexed { i, it ->
            payload[i * 5] = it.mapping.toByte()
            // Integer division drops the units digit, and toByte keeps the low 8 bits. So 1505 is
            // sent as 150, and 2600 becomes 260, whose low 8 bits are 4.
            payload[i * 5 + 1] = (it.min / 10).toByte()
            payload[i * 5 + 2] = (it.middle / 10).toByte()
            payload[i * 5 + 3] = (it.max / 10).toByte()
            // Reversed is written as 0, matching decode.
            payload[i * 5 + 4] = (if (it.reverse) 0 else 1).toByte()
        }
        return RcFrame.build(0xAB, payload)
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(0xAA)
    }
}
