/*
 * Five one-key gimbal targets; DualAxisGimbalCamera sends only TOP, MID and DOWN.
 */
package com.galbedex.rcsdk.common.payload

/**
 * 云台五维键: one-key gimbal positions.
 */
enum class AKey {
    TOP,
    DOWN,
    LEFT,
    RIGHT,
    MID
}
