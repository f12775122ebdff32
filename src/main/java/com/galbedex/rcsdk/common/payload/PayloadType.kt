/*
 * Lists the payload kinds; each IPayload reports one through getPayloadType, and C20Gimbal reports
 * C20_GIMBAL.
 */
package com.galbedex.rcsdk.common.payload

enum class PayloadType {
    DUAL_AXIS_GIMBAL_CAMERA,
    THREE_BODY_CAMERA,             // 三体相机
    THREE_BODY_CAMERA2,            // 三体相机2
    C10,                           // C10
    C20_CAMERA,                    // C20相机
    C20_GIMBAL,                    // C20云台
    C10PRO_CAMERA,
    C10PRO_GIMBAL,
    C10PRO,
    C12,
    C12AI
}
