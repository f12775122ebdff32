/*
 * Compare value, not ordinal: R_720P has ordinal 1 but code 0.
 */
package com.galbedex.rcsdk.common.payload

/**
 * value is the camera's code: 0 for 720P, 1 for 1080P; UNKNOWN has none.
 */
enum class Resolution(val value: Int) {
    UNKNOWN(-1),
    R_720P(0),
    R_1080P(1)
}
