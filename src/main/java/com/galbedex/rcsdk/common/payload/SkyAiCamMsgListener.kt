/*
 * Callback for AI tracking results: a flag, target coordinates and the gimbal attitude.
 */
package com.galbedex.rcsdk.common.payload

interface SkyAiCamMsgListener {
    /**
     * 当返回AI跟踪信息时
     * x、y:目标坐标
     * gimbalRoll,gimbalPitch,gimbalYaw：云台姿态
     */
    fun onSkyAiCamTarget(flag: Int, x: Int, y: Int, gimbalRoll: Int, gimbalPitch: Int, gimbalYaw: Int)
}
