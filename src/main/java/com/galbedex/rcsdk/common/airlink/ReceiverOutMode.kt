/*
 * Maps the two H12 output modes to frame bytes and back.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * Output mode of the H12 receiver. value is the byte in the 0xA6/0xA7 frames.
 */
enum class ReceiverOutMode(val value: Int) {
    UNKNOWN(-1),
    SBUS(0),
    PPM(1);

    companion object {
        /**
         * Unlisted bytes yield UNKNOWN.
         */
        fun find(value: Byte): ReceiverOutMode {
            // Byte 1 gives PPM; any byte other than 0 or 1 gives UNKNOWN.
            return entries.firstOrNull { it != UNKNOWN && it.value == value.toInt() } ?: UNKNOWN
        }
    }
}
