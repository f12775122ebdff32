/*
 * Sends the AT+UART text commands for port n0 and reads the rate back from a JSON object inside
 * the reply. Only the rates 9600, 57600, 115200 and 921600 map in both directions.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import org.json.JSONObject

/**
 * 波特率以 json（BAUDRATE 字段）返回的串口波特率编解码
 */
class JsonUartBaudRateCodec : ParamCodec<UartBaudRate> {
    override fun decode(bytes: ByteArray): UartBaudRate {
        var uartBaudRate = UartBaudRate.UNKNOWN
        val str = String(bytes).trim()
        if (str.contains("{") && str.contains("}")) {
            // The text is cut from the first "{" to the last "}", which drops any echo or status
            // text around the object.
            val substring = str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1)
            try {
                val json = JSONObject(substring)
                if (json.has("BAUDRATE")) {
                    // Any other BAUDRATE number, a missing key or malformed JSON leaves the result
                    // as UNKNOWN.
                    when (json.getInt("BAUDRATE")) {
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
                    }
                }
            } catch (e: Exception) {
            }
        }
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
        // Example: B57600 produces "AT+UART -n0 -b57600 -d8 -p78 -s1\r\n".
        return "AT+UART -n0 -b$value -d8 -p78 -s1\r\n".toByteArray()
    }

    override fun buildQuery(): ByteArray {
        return "AT+UART -n0 -?\r\n".toByteArray()
    }
}
