/*
 * Writes a string as prefix, type byte, length byte, the string's bytes and a checksum, and reads
 * it back from that same layout. buildQuery builds the read request. Null or empty input encodes
 * to an empty array, and decode returns "" when the converter yields null.
 */
package com.galbedex.rcsdk.rccodec

import android.text.TextUtils
import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Encodes and decodes length-prefixed string packets.
 */
internal class StringCodec : ParamCodec<String> {

    override fun decode(bytes: ByteArray): String {
        val start = DefaultConfig.packetPrefix.size + 2
        // The signed length byte is clipped to the bytes that follow it and floored at 0. A length
        // of 5 in a reply of prefix size + 8 bytes reads 5 bytes, while a length byte of 0x80 or
        // above reads nothing.
        val len = minOf(
            bytes[DefaultConfig.packetPrefix.size + 1].toInt(),
            bytes.size - start
        ).coerceAtLeast(0)
        val data = ByteArray(len)
        System.arraycopy(bytes, start, data, 0, len)
        val str = ByteConverter.bytesToString(data)
        return str ?: ""
    }

    override fun encode(str: String?): ByteArray {
        if (str == null) return byteArrayOf()
        if (TextUtils.isEmpty(str)) return byteArrayOf()
        // toByteArray uses UTF-8 by default, so the length counts bytes, not characters.
        val data = str.toByteArray()
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + data.size)
        var offset = 0
        
        // prefix, 0xB5, length, data, checksum
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xB5.toByte() // Type 181
        offset++
        head[offset] = data.size.toByte() // Length
        offset++

        System.arraycopy(data, 0, head, offset, data.size)
        offset += data.size
        head[offset] = CodecUtils.xorChecksum(head)
        return head
    }

    override fun buildQuery(): ByteArray {
        
        // prefix, 0xB4, 2, 0x52, 1, checksum
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1 + 1)
        var offset = 0
        
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xB4.toByte() // Type 180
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
