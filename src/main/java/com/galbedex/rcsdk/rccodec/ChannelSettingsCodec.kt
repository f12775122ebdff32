/*
 * Converts ChannelSettings to and from a packet of prefix, type byte, length byte, five bytes per
 * channel and checksum. Min, middle and max travel divided by 10, and the reverse flag is inverted
 * on the wire. decode reads purely by position, and buildQuery builds the short read request.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.remotecontroller.ChannelSettings
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Encodes and decodes channel settings packets.
 */
internal class ChannelSettingsCodec : ParamCodec<ChannelSettings> {

    override fun decode(bytes: ByteArray): ChannelSettings {
        val channelSettings = ChannelSettings()
        // Index of the length byte; the type byte before it is never checked by decode.
        val pos = DefaultConfig.packetPrefix.size + 1
        val length = bytes[pos]
        // The channel count is capped by the declared length, the channels ChannelSettings holds
        // and the bytes actually present. For example, length 80 with prefix size + 82 bytes gives
        // 16. A length byte of 0x80 or above is negative as a Byte, so the count falls to 0.
        val count = minOf(
            length / 5,
            channelSettings.channels.size,
            (bytes.size - pos - 1) / 5
        ).coerceAtLeast(0)
        
        var offset = pos
        for (i in 0 until count) {
            val data = bytes.slice(offset + 1..offset + 5) // 5 bytes per channel after the length byte
            offset += 5

            val ch = channelSettings.channels[i]
            ch.index = i + 1
            ch.mapping = ByteConverter.byteToInt(data[0])
            // Scaling by 10 drops the ones digit on a round trip: encoding 1005 sends 100, which
            // decodes as 1000.
            ch.min = ByteConverter.byteToInt(data[1]) * 10
            ch.middle = ByteConverter.byteToInt(data[2]) * 10
            ch.max = ByteConverter.byteToInt(data[3]) * 10
            ch.reverse = ByteConverter.byteToInt(data[4]) == 0
        }
        return channelSettings
    }

    override fun encode(channelSettings: ChannelSettings?): ByteArray {
        if (channelSettings == null) return byteArrayOf()
        // Only a full set of 16 channels is encoded, which gives a length byte of 80; any other
        // size yields an empty array.
        if (channelSettings.channels.size != 16) return byteArrayOf()
        val packet = DefaultConfig.packetPrefix
        
        // prefix, 0xE3, length, then mapping min middle max reverse per channel, checksum
        val headSize = packet.size + 1 + 1 + 1 + channelSettings.channels.size * 5
        val head = ByteArray(headSize)
        var offset = 0
        
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xE3.toByte() // Type 227
        offset++
        head[offset] = (channelSettings.channels.size * 5).toByte() // Total length
        offset++
        
        channelSettings.channels.forEach {
            head[offset] = it.mapping.toByte()
            head[offset + 1] = (it.min / 10).toByte()
            head[offset + 2] = (it.middle / 10).toByte()
            head[offset + 3] = (it.max / 10).toByte()
            val reverse = if (it.reverse) 0 else 1
            head[offset + 4] = reverse.toByte()
            offset += 5
        }
        // The whole array goes to the checksum while its last slot is still 0, and the result then
        // fills that slot.
        head[offset] = CodecUtils.xorChecksum(head)
        return head
    }

    override fun buildQuery(): ByteArray {
        val packet = DefaultConfig.packetPrefix
        
        // prefix, 0xA2, 2, 0x52, 1, checksum
        val headSize = packet.size + 1 + 1 + 1 + 1 + 1
        val head = ByteArray(headSize)
        var offset = 0
        
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xA2.toByte() // Type 162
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
