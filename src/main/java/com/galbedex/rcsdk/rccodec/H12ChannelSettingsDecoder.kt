package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.remotecontroller.H12ChannelSettings
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.CodecUtils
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
        val count = minOf(
            length / 5,
            settings.channels.size,
            (bytes.size - pos - 1) / 5
        ).coerceAtLeast(0)

        var offset = pos + 1
        for (i in 0 until count) {
            val ch = settings.channels[i]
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
        val packet = DefaultConfig.packetPrefix

        // prefix, 0xAB, length, then mapping min middle max reverse per channel, checksum
        val head = ByteArray(packet.size + 1 + 1 + settings.channels.size * 5 + 1)
        var offset = 0

        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xAB.toByte() // Type 171
        offset++
        head[offset] = (settings.channels.size * 5).toByte() // Total length, 60
        offset++

        settings.channels.forEach {
            head[offset] = it.mapping.toByte()
            head[offset + 1] = (it.min / 10).toByte()
            head[offset + 2] = (it.middle / 10).toByte()
            head[offset + 3] = (it.max / 10).toByte()
            head[offset + 4] = (if (it.reverse) 0 else 1).toByte()
            offset += 5
        }
        // Computed while the last byte is still zero.
        head[offset] = CodecUtils.xorChecksum(head)
        return head
    }

    override fun buildQuery(): ByteArray {

        // prefix, 0xAA, 2, 0x52, 1, checksum
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1 + 1)
        var offset = 0

        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xAA.toByte() // Type 170
        offset++
        head[offset] = 2
        offset++
        head[offset] = 0x52
        offset++
        head[offset] = 1

        offset++
        head[offset] = CodecUtils.xorChecksum(head)
        return head
    }
}
