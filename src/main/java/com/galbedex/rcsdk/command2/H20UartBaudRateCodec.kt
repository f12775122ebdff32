/*
 * Reads and sets the baud rate of one of two serial ports through the AT^UART1SET and AT^UART2SET
 * text commands. The constructor argument fixes the port once: 0 selects UART1 and any other value
 * selects UART2. decode takes the fourth comma-separated field of the matching reply. encode
 * rebuilds the whole setting line with fixed address, port-number and trailing fields, and changes
 * only the baud rate.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.airlink.H20UartBaudRate
import com.galbedex.rcsdk.log.Logger

class H20UartBaudRateCodec(uart: Int) : ParamCodec<H20UartBaudRate> {
    private val uartId = uart
    override fun decode(bytes: ByteArray): H20UartBaudRate {
        val str = String(bytes)
        // Only the reply prefix that matches uartId is accepted, so a UART2 reply given to a
        // port-0 codec returns UNKNOWN.
        if (uartId == 0) {
            if (str.contains("^UART1SET:", true)) {
                try {
                    val replace = str.replace(" ", "").replace("^UART1SET:", "")
                    val split = replace.split(",")
                    // The baud rate is the fourth field (index 3). A reply with fewer than four
                    // fields throws, is caught, and ends as UNKNOWN.
                    return H20UartBaudRate.find(split[3].trim())
                } catch (e: Exception) {
                    Logger.getInstance().log("解析^UART1SET出错 $e")
                }
            }
        } else {
            if (str.contains("^UART2SET:", true)) {
                try {
                    val replace = str.replace(" ", "").replace("^UART2SET:", "")
                    val split = replace.split(",")
                    return H20UartBaudRate.find(split[3].trim())
                } catch (e: Exception) {
                    Logger.getInstance().log("解析^UART1SET出错 $e")
                }
            }
        }
        return H20UartBaudRate.UNKNOWN
    }

    override fun encode(t: H20UartBaudRate?): ByteArray {
        // A null value is written as B115200.
        val baudRate = t ?: H20UartBaudRate.B115200
        val builder = StringBuilder()
        if (uartId == 0) {
            builder.append("AT^UART1SET=")
            builder.append("\"192.168.144.100\"")
            builder.append(",")
            builder.append("\"14551\"")
            builder.append(",")
            builder.append("\"14551\"")
            builder.append(",")
            // The enum constant's name, not a number, goes into the quoted fourth field, which is
            // the same field decode reads back.
            builder.append("\"${baudRate.name}\"")
            builder.append(",")
            builder.append("\"8\"")
            builder.append(",")
            builder.append("\"1\"")
            builder.append(",")
            builder.append("\"N\"")
            builder.append("\r\n")
        } else {
            // This line differs from the UART1 line only in the command name and in the two port
            // numbers, 14550 instead of 14551.
            builder.append("AT^UART2SET=")
            builder.append("\"192.168.144.100\"")
            builder.append(",")
            builder.append("\"14550\"")
            builder.append(",")
            builder.append("\"14550\"")
            builder.append(",")
            builder.append("\"${baudRate.name}\"")
            builder.append(",")
            builder.append("\"8\"")
            builder.append(",")
            builder.append("\"1\"")
            builder.append(",")
            builder.append("\"N\"")
            builder.append("\r\n")
        }
        return builder.toString().toByteArray()
    }

    override fun buildQuery(): ByteArray {
        return (if (uartId == 0) "AT^UART1SET?\r\n" else "AT^UART2SET?\r\n").toByteArray()
    }
}
