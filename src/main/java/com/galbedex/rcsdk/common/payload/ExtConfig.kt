package com.galbedex.rcsdk.common.payload

/**
 * 相机扩展配置. The second flag is the OSD switch, the third the thermal calibration (pot-lid
 * correction).
 */
data class ExtConfig(val led: Boolean, val osd: Boolean, val calibrationThermal: Boolean)
