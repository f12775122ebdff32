/*
 * Reads and writes a receiver's baud rate and output mode as two data bytes in the binary frame
 * (prefix, command, length, data, checksum). encode sends command 0xA6 with the baud value first
 * and the mode value second. buildQuery sends 0xA7 with two fixed data bytes. decode reads the two
 * bytes after the reply's prefix, command and length bytes, in that same order.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.airlink.ReceiverBaudRate
import com.galbedex.rcsdk.common.airlink.ReceiverOptions
import com.galbedex.rcsdk.common.airlink.ReceiverOutMode
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

class ReceiverOptionsCodec : ParamCodec<ReceiverOptions> {
    override fun decode(bytes: ByteArray): ReceiverOptions {
        val options = ReceiverOptions()
        val value = ByteArray(2)
        val index = DefaultConfig.packetPrefix.size + 1 + 1
        // A reply shorter than prefix + 4 bytes makes arraycopy throw, and nothing here catches
        // it. Both bytes go to find with no range check.
        System.arraycopy(bytes, index, value, 0, value.size)
        options.baudRate = ReceiverBaudRate.find(value[0])
        options.mode = ReceiverOutMode.find(value[1])
        return options
    }

    override fun encode(t: ReceiverOptions?): ByteArray {
        // A null value produces an empty array rather than a default command.
        if (t == null) {
            return ByteArray(0)
        }
        val baudRateValue = t.baudRate.value
        val outModeValue = t.mode.value
        // The size is prefix + CMD + LEN + 2 data bytes + checksum. For example, a 2-byte prefix
        // puts the data at indexes 4 and 5 and the checksum at 6.
        val arr = ByteArray(DefaultConfig.packetPrefix.size + 1 + 1 + 2 + 1)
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
        arr[index] = (0xA6).toByte()
        index++
        //LEN
        arr[index] = 0x02
        index++
        //DATA
        arr[index] = baudRateValue.toByte()
        index++
        arr[index] = outModeValue.toByte()
        //check
        arr[arr.size - 1] = CodecUtils.xorChecksum(arr)
        return arr
    }

    override fun buildQuery(): ByteArray {
        // The query frame has the same size and layout as the write frame; only the command and
        // data bytes differ.
        val arr = ByteArray(DefaultConfig.packetPrefix.size + 1 + 1 + 2 + 1)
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
        arr[index] = (0xA7).toByte()
        index++
        //LEN
        arr[index] = 0x02
        index++
        //DATA
        arr[index] = (0x52).toByte()
        index++
        arr[index] = 0x01
        //check
        arr[arr.size - 1] = CodecUtils.xorChecksum(arr)
        return arr
    }
}
