/*
 * Maps the H12 receiver rate constants to frame bytes and back.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * Output baud rate of the H12 receiver. value is the byte in the 0xA6/0xA7 frames.
 */
enum class ReceiverBaudRate(val value: Int) {
    UNKNOWN(-1),
    B9600(0),
    B57600(1),
    B115200(2),
    B921600(3);

    companion object {
        /**
         * Unlisted bytes yield UNKNOWN.
         */
        fun find(value: Byte): ReceiverBaudRate {
            // Byte 2 gives B115200; byte 4 gives UNKNOWN.
            return entries.firstOrNull { it != UNKNOWN && it.value == value.toInt() } ?: UNKNOWN
        }
    }
}
