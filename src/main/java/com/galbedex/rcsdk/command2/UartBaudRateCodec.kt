/*
 * Reads and sets one port's baud rate through CommandCodec.encode, which takes an operation name
 * followed by text arguments. The port id from the constructor is always the first argument, and
 * setUartBaudrate adds the rate as a second argument. decode expects the reply to be a bare
 * decimal rate.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.request.CommandCodec

class UartBaudRateCodec(uart: Int) : ParamCodec<UartBaudRate> {
    private val uartId = uart
    override fun decode(bytes: ByteArray): UartBaudRate {
        var uartBaudRate = UartBaudRate.UNKNOWN
        val str = String(bytes).trim()
        try {
            // Example: "115200\r\n" trims to 115200, which gives B115200. Non-numeric text or an
            // unmapped rate leaves the result as UNKNOWN.
            when (str.toInt()) {
                9600 -> {
                    uartBaudRate = UartBaudRate.B9600
                }
                57600 -> {
                    uartBaudRate = UartBaudRate.B57600
                }
                115200 -> {
                    uartBaudRate = UartBaudRate.B115200
                }
                921600 -> {
                    uartBaudRate = UartBaudRate.B921600
                }
                else -> {}
            }
        }catch (e: Exception){ }
        return uartBaudRate
    }

    override fun encode(t: UartBaudRate?): ByteArray {
        // Both null and UNKNOWN are sent as 921600.
        val value = when (t) {
            UartBaudRate.B9600 -> 9600
            UartBaudRate.B57600 -> 57600
            UartBaudRate.B115200 -> 115200
            else -> 921600
        }
        return CommandCodec.encode(
            "setUartBaudrate",
            uartId.toString(), value.toString()
        )
    }

    override fun buildQuery(): ByteArray {
        return CommandCodec.encode("getUartBaudrate", uartId.toString())
    }
}
