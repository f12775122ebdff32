/*
 * Maps coach-mode bytes to entries; find skips UNKNOWN, so even find(-1) yields UNKNOWN through
 * the fallback rather than a value match.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * Coach (trainer) mode of the RC. value is the byte the RC uses; UNKNOWN is never sent.
 */
enum class CoachMode(val value: Int) {
    UNKNOWN(-1),
    OFF(0),
    COACH(1),
    STUDENT(2);

    companion object {
        /**
         * Unlisted values yield UNKNOWN.
         */
        fun find(value: Int): CoachMode {
            return entries.firstOrNull { it != UNKNOWN && it.value == value } ?: UNKNOWN
        }
    }
}
