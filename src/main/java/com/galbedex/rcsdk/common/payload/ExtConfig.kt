package com.galbedex.rcsdk.common.payload

/**
 * 相机扩展配置. The second flag is the OSD switch (autoIso), the third the thermal calibration
 * (pot-lid correction).
 */
data class ExtConfig(val led: Boolean, val autoIso: Boolean, val correctionOfPotLid: Boolean) {
    val osd: Boolean get() = autoIso
    val calibrationThermal: Boolean get() = correctionOfPotLid
}
