/*
 * Maps the H30 UART rate constants to rate bytes and back.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * Baud rate of an H30 UART. value is the rate byte (0..9) in the 0xB1/0xB2 frames.
 */
enum class H30UartBaudRateValue(val value: Int) {
    UNKNOWN(-1),
    B1200(0),
    B2400(1),
    B4800(2),
    B9600(3),
    B19200(4),
    B38400(5),
    B57600(6),
    B115200(7),
    B230400(8),
    B460800(9);

    companion object {
        /**
         * Bytes outside 0..9 yield UNKNOWN.
         */
        fun find(value: Byte): H30UartBaudRateValue {
            // Byte 7 gives B115200. Byte 0xFF is -1 after toInt, and since UNKNOWN is skipped it
            // reaches UNKNOWN only by fallback.
            return entries.firstOrNull { it != UNKNOWN && it.value == value.toInt() } ?: UNKNOWN
        }
    }
}
