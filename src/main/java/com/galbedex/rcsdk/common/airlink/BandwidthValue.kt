/*
 * Maps the bandwidth constants to codes 0..5 and back.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * H20 link bandwidth. value is the code that AT^DSONSSB reads and writes.
 */
enum class BandwidthValue(val value: Int) {
    UNKNOWN(-1),
    MHZ_1_4(0),
    MHZ_3(1),
    MHZ_5(2),
    MHZ_10(3),
    MHZ_15(4),
    MHZ_20(5);

    companion object {
        /**
         * Unlisted codes yield UNKNOWN.
         */
        fun find(value: Int): BandwidthValue {
            // find(3) gives MHZ_10 and find(9) gives UNKNOWN; UNKNOWN itself is skipped, so -1
            // also falls to the default.
            return entries.firstOrNull { it != UNKNOWN && it.value == value } ?: UNKNOWN
        }
    }
}
