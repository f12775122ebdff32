/*
 * Computes a 0..1 float from an integer level using a power curve.
 */
package com.galbedex.rcsdk.util

/**
 * Maps a signal level, e.g. |rssi|, onto 0..1 within a range.
 */
object SignalMath {

    /**
     * value at or below start gives 0 and at or above end gives 1; in between, the linear position
     * raised to exponent (1 is linear, 0.5 rises faster at first). For example, 120 in 105..135
     * with exponent 1 gives 0.5.
     */
    fun normalize(value: Int, start: Int, end: Int, exponent: Float): Float {
        // An empty or reversed range has no slope, so it acts as a step at start: with start and
        // end both 105, 100 gives 0 and 105 gives 1.
        if (end <= start) return if (value < start) 0f else 1f
        val ratio = ((value - start).toFloat() / (end - start)).coerceIn(0f, 1f)
        return Math.pow(ratio.toDouble(), exponent.toDouble()).toFloat()
    }
}
