/*
 * Ties a GalbedexGimbalControlCore to this payload's pipeline. The core's command strings are
 * written out as bytes, and every raw chunk read is handed back to it. A GimbalButtonHandler turns
 * RC button actions into calls on the core: three one-key positions, plus pitch and yaw speeds.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore

/**
 * [com.galbedex.rcsdk.common.payload.PayloadType.DUAL_AXIS_GIMBAL_CAMERA], 双轴云台相机 on a serial
 * port: a pitch and yaw gimbal speaking the #TPUG frames, moved by the RC's buttons.
 */
open class DualAxisGimbalCamera(
    payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {

    /**
     * Adapter: strings go out as UTF-8 bytes through BasePayload.writeData, and connection state
     * comes from the pipeline.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun writeData(cmd: String) {
            this@DualAxisGimbalCamera.writeData(cmd.toByteArray())
        }

        override fun isConnected(): Boolean {
            return this@DualAxisGimbalCamera.isConnected()
        }
    }

    private val gimbalButtonHandler = object : GimbalButtonHandler() {
        // Only TOP, MID and DOWN have handlers here; this class never sends LEFT or RIGHT.
        override fun onAkeyTop() {
            galbedexGimbalControlCore.akey(AKey.TOP)
        }

        override fun onAkeyMid() {
            galbedexGimbalControlCore.akey(AKey.MID)
        }

        override fun onAkeyDown() {
            galbedexGimbalControlCore.akey(AKey.DOWN)
        }

        // Speeds from GimbalButtonHandler are passed through unchanged.
        override fun onControlPitch(speed: Float) {
            galbedexGimbalControlCore.controlPitch(speed)
        }

        override fun onControlYaw(speed: Float) {
            galbedexGimbalControlCore.controlYaw(speed)
        }
    }

    override fun getPayloadType(): PayloadType {
        return PayloadType.DUAL_AXIS_GIMBAL_CAMERA
    }

    override fun onReadData(data: ByteArray) {
        // Raw bytes go to the core, not decoded text as in C10.
        galbedexGimbalControlCore.receiveData(data)
    }

    override fun onHandleButton(
        action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
    ) {
        // BasePayload's handler is empty and the gimbal handler does the work; ThreeBodyCamera
        // adds its camera on top through super.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
}
