/*
 * Reads and sets baud settings for two ports as a binary frame. The frame is the shared
 * DefaultConfig.packetPrefix, a command byte, a length byte, the data bytes and a trailing XOR
 * checksum. encode sends command 0xb2 with one value byte per port, and buildQuery sends 0xb1 with
 * four fixed data bytes. decode reads two bytes that sit right after the reply's prefix, command
 * and length bytes.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.airlink.H30UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRateValue
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig

class H30UartBaudRateCodec : ParamCodec<H30UartBaudRate> {
    override fun decode(bytes: ByteArray): H30UartBaudRate {
        val baudRate = H30UartBaudRate()
        val value = ByteArray(2)
        // Data starts after the prefix plus the command and length bytes. For example, with a
        // 2-byte prefix the values are bytes 4 and 5. A reply shorter than index + 2 makes
        // arraycopy throw, and nothing here catches it.
        val index = DefaultConfig.packetPrefix.size + 1 + 1
        System.arraycopy(bytes, index, value, 0, value.size)
        // Only values 0..9 are looked up. Any other byte, including bytes above 0x7F that read as
        // negative, leaves that port at H30UartBaudRate()'s initial value.
        if (value[0] >= 0 && value[0] < 10) {
            baudRate.uart0 = H30UartBaudRateValue.find(value[0])
        }
        if (value[1] >= 0 && value[1] < 10) {
            baudRate.uart1 = H30UartBaudRateValue.find(value[1])
        }
        return baudRate
    }

    override fun encode(t: H30UartBaudRate?): ByteArray {
        // A null value writes B57600 for both ports.
        val baudRate = t ?: H30UartBaudRate().apply {
            uart0 = H30UartBaudRateValue.B57600
            uart1 = H30UartBaudRateValue.B57600
        }
        // The size is prefix + CMD + LEN + 2 data bytes + checksum, so a 2-byte prefix gives 7
        // bytes.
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
        arr[index] = (0xb2).toByte()
        index++
        //LEN
        arr[index] = 0x02
        index++
        //DATA
        arr[index] = baudRate.uart0.value.toByte()
        index++
        arr[index] = baudRate.uart1.value.toByte()
        //check
        arr[arr.size - 1] = CodecUtils.xorChecksum(arr)
        return arr
    }

    override fun buildQuery(): ByteArray {
        // The query carries 4 data bytes, so a 2-byte prefix gives a 9-byte frame.
        val arr = ByteArray(DefaultConfig.packetPrefix.size + 1 + 1 + 4 + 1)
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
        arr[index] = (0xb1).toByte()
        index++
        //LEN
        arr[index] = 0x04
        index++
        //DATA
        arr[index] = (0x55).toByte()
        index++
        arr[index] = (0x41).toByte()
        index++
        arr[index] = (0x52).toByte()
        index++
        arr[index] = (0x54).toByte()
        //check
        arr[arr.size - 1] = CodecUtils.xorChecksum(arr)
        return arr
    }
}
