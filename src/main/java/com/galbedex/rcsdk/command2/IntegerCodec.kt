/*
 * Reads an integer from a binary reply frame. There is no write form, so encode returns an empty
 * array. buildQuery builds the prefix, command 0xb0, length 2, two data bytes and an XOR checksum.
 * decode reads three ASCII digits that follow the reply's prefix, command and length bytes.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

class IntegerCodec : ParamCodec<Int> {

    override fun decode(bytes: ByteArray): Int {
        var index = DefaultConfig.packetPrefix.size
        val dataLen = bytes[index + 1]
        // A frame shorter than the size derived from its length byte returns 0 instead of being
        // read.
        if (bytes.size < index + 1 + dataLen + 1) {
            return 0
        }
        val char1 = bytes[index + 2].toInt().toChar()
        val char2 = bytes[index + 3].toInt().toChar()
        val char3 = bytes[index + 4].toInt().toChar()
        val str = "$char1$char2$char3"
        // Example: the characters '1', '2', '3' give 123. A non-digit character makes toInt throw
        // NumberFormatException, which reaches the caller.
        return str.toInt()
    }

    override fun buildQuery(): ByteArray {
        val totalLen = DefaultConfig.packetPrefix.size + 5
        val arr = ByteArray(totalLen)
        var index = 0
        System.arraycopy(
            DefaultConfig.packetPrefix,
            0,
            arr,
            index,
            DefaultConfig.packetPrefix.size
        )
        index += DefaultConfig.packetPrefix.size
        //CMD
        arr[index] = (0xb0).toByte()
        index++
        //LEN
        arr[index] = 0x02
        index++
        //main command
        arr[index] = 0x52
        index++
        //son command
        arr[index] = 0x01
        index++
        //check
        arr[index] = CodecUtils.xorChecksum(arr)
        return arr
    }

    override fun encode(t: Int?): ByteArray {
        return ByteArray(0)
    }
}
