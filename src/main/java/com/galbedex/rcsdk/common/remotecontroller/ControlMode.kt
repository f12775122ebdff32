/*
 * Maps stick-mode bytes 1 to 4 to entries; find skips UNKNOWN, so 0, 5 or -1 all fall back to
 * UNKNOWN.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * Stick mode of the RC. value is the byte the RC uses; UNKNOWN is never sent.
 */
enum class ControlMode(val value: Int) {
    UNKNOWN(-1),
    MODE1(1),
    MODE2(2),
    MODE3(3),
    MODE4(4);

    companion object {
        /**
         * Unlisted values yield UNKNOWN.
         */
        fun find(value: Int): ControlMode {
            return entries.firstOrNull { it != UNKNOWN && it.value == value } ?: UNKNOWN
        }
    }
}
