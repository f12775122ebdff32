/*
 * Builds outgoing RC frames and pulls the payload out of replies; query wraps build with a fixed
 * two-byte payload, and payload reads back the layout that build writes, starting just past the
 * type and length bytes.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * RC frames as the codecs send them: prefix, type, length, payload, XOR checksum.
 */
internal object RcFrame {
    fun build(type: Int, payload: ByteArray): ByteArray {
        val packet = DefaultConfig.packetPrefix
        // One byte each for type and length, then one trailing checksum byte; with an n-byte
        // prefix and the 2-byte query payload, the frame is n + 5 bytes.
        val head = ByteArray(packet.size + 2 + payload.size + 1)
        System.arraycopy(packet, 0, head, 0, packet.size)
        head[packet.size] = type.toByte()
        head[packet.size + 1] = payload.size.toByte()
        System.arraycopy(payload, 0, head, packet.size + 2, payload.size)
        // Computed while the last byte is still zero.
        head[head.size - 1] = CodecUtils.xorChecksum(head)
        return head
    }

    /** A query: the type with the payload 0x52 0x01. */
    fun query(type: Int): ByteArray = build(type, byteArrayOf(0x52, 1))

    /**
     * The payload of a reply: the bytes after the type and length bytes, the length read unsigned
     * and capped by the bytes actually received.
     */
    fun payload(bytes: ByteArray): ByteArray {
        val start = DefaultConfig.packetPrefix.size + 2
        // A length byte of 0xFF counts as 255, not -1, and a reply shorter than its length byte
        // yields only the bytes actually present.
        val len = minOf(
            ByteConverter.byteToInt(bytes[start - 1]),
            bytes.size - start
        ).coerceAtLeast(0)
        return bytes.copyOfRange(start, start + len)
    }
}
