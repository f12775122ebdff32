/*
 * Two gimbal calibrations, horizontal and vertical, as separate constants.
 */
package com.galbedex.rcsdk.common.payload

//云台标定
enum class GimbalCalibration {
    H_CALIBRATION,  // 水平标定
    V_CALIBRATION   // 垂直标定
}
