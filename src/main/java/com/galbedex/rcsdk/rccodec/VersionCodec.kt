/*
 * Requests the version with a type 0xA1 query and turns the two bytes after the prefix and two
 * header bytes into text. encode always returns an empty array, so this codec only reads the
 * version.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Queries and decodes the "major.minor" version.
 */
internal class VersionCodec : ParamCodec<String> {

    override fun decode(bytes: ByteArray): String {
        val version = ByteArray(2)
        // Throws IndexOutOfBoundsException when the reply holds fewer than prefix size + 4 bytes.
        System.arraycopy(bytes, DefaultConfig.packetPrefix.size + 2, version, 0, 2)
        // The bytes print as signed decimals: 1 and 12 give "1.12", and a byte of 0x80 or above
        // prints as a negative number.
        return "${version[0]}.${version[1]}"
    }

    override fun encode(str: String?): ByteArray {
        return byteArrayOf()
    }

    override fun buildQuery(): ByteArray {
        
        // prefix, 0xA1, 2, 0x52, 1, checksum
        val packet = DefaultConfig.packetPrefix
        val head = ByteArray(packet.size + 1 + 1 + 1 + 1 + 1)
        var offset = 0
        
        System.arraycopy(packet, 0, head, offset, packet.size)
        offset += packet.size
        head[offset] = 0xA1.toByte() // Type 161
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
