/*
 * RC models as enum constants, with UNKNOWN beside the five named ones.
 */
package com.galbedex.rcsdk.common

/**
 * 遥控器型号
 */
enum class DeviceType {
    UNKNOWN,
    H12,
    H12Pro,
    H16,
    H20,
    H30
}
