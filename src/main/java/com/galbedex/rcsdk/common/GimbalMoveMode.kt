/*
 * Each mode carries the default and allowed range of its setting: 50 within 5..127 for uniform
 * speed, 1 within 0.1..1 for scale, and 127 within 5..127 for acceleration. The is helpers are
 * plain identity checks.
 */
package com.galbedex.rcsdk.common

/**
 * How stick deflection becomes gimbal speed (GimbalButtonHandler). Speeds are in tenths, within
 * ±127.
 * - UNIFORM_SPEED: the value is the fixed speed, whatever the deflection.
 * - SCALE_SPEED: the value scales the speed proportional to the deflection.
 * - ACCELERATE_SPEED: the speed follows the deflection and the value caps it.
 */
enum class GimbalMoveMode(val defaultValue: Float, val minValue: Float, val maxValue: Float) {
    UNIFORM_SPEED(50f, 5f, 127f),     // 匀速
    SCALE_SPEED(1f, 0.1f, 1f),        // 比例
    ACCELERATE_SPEED(127f, 5f, 127f); // 加速

    fun isUniformSpeedMode(): Boolean = this == UNIFORM_SPEED

    fun isScaleSpeedMode(): Boolean = this == SCALE_SPEED

    fun isAccelerateSpeedMode(): Boolean = this == ACCELERATE_SPEED
}
