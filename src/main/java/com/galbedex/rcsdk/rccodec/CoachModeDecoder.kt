package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Queries, sets and decodes the RC's coach (trainer) mode: one byte, CoachMode.value.
 */
internal class CoachModeDecoder : ParamCodec<CoachMode> {

    /**
     * The mode is the byte after the type and length bytes. A packet too short for it, or an
     * unlisted value, gives UNKNOWN.
     */
    override fun decode(bytes: ByteArray): CoachMode {
        val pos = DefaultConfig.packetPrefix.size + 2
        if (bytes.size <= pos) return CoachMode.UNKNOWN
        return CoachMode.find(ByteConverter.byteToInt(bytes[pos]))
    }

    override fun encode(mode: CoachMode?): ByteArray {
        // Null and UNKNOWN produce an empty array rather than a packet, so RcLink fails the set.
        if (mode == null || mode == CoachMode.UNKNOWN) return byteArrayOf()
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1)
        var offset = 0

        // prefix, 0xA9, 1, mode, checksum
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xA9.toByte() // Type 169
        offset++
        head[offset] = 1
        offset++
        head[offset] = mode.value.toByte()

        offset++
        head[offset] = CodecUtils.xorChecksum(head)
        return head
    }

    override fun buildQuery(): ByteArray {

        // prefix, 0xA8, 2, 0x52, 1, checksum
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1 + 1)
        var offset = 0

        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xA8.toByte() // Type 168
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
