package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.CodecUtils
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
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + data.size + 1)
        var offset = 0

        // prefix, 0xB7, length, data, checksum
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xB7.toByte() // Type 183
        offset++
        head[offset] = data.size.toByte() // Length
        offset++

        System.arraycopy(data, 0, head, offset, data.size)
        offset += data.size
        head[offset] = CodecUtils.xorChecksum(head)
        return head
    }

    override fun buildQuery(): ByteArray {

        // prefix, 0xB6, 2, 0x52, 1, checksum
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1 + 1)
        var offset = 0

        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xB6.toByte() // Type 182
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
