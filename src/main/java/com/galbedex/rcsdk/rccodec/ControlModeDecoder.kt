package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Queries, sets and decodes the RC's stick mode: one byte, ControlMode.value.
 */
internal class ControlModeDecoder : ParamCodec<ControlMode> {

    /**
     * The mode is the byte after the type and length bytes. A packet too short for it, or an
     * unlisted value, gives UNKNOWN.
     */
    override fun decode(bytes: ByteArray): ControlMode {
        val pos = DefaultConfig.packetPrefix.size + 2
        if (bytes.size <= pos) return ControlMode.UNKNOWN
        return ControlMode.find(ByteConverter.byteToInt(bytes[pos]))
    }

    override fun encode(mode: ControlMode?): ByteArray {
        // Null and UNKNOWN produce an empty array rather than a packet, so RcLink fails the set.
        if (mode == null || mode == ControlMode.UNKNOWN) return byteArrayOf()
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1)
        var offset = 0

        // prefix, 0xA5, 1, mode, checksum
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xA5.toByte() // Type 165
        offset++
        head[offset] = 1
        offset++
        head[offset] = mode.value.toByte()

        offset++
        head[offset] = CodecUtils.xorChecksum(head)
        return head
    }

    override fun buildQuery(): ByteArray {

        // prefix, 0xA4, 2, 0x52, 1, checksum
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1 + 1)
        var offset = 0

        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xA4.toByte() // Type 164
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
