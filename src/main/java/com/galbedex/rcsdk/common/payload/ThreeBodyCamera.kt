/*
 * Adds a CameraCommander to the gimbal of DualAxisGimbalCamera on the same pipeline. Both cores
 * write through this payload. Every chunk read goes to the gimbal core first and then, decoded to
 * text, to the camera core. Button actions reach the gimbal handler through super and then the
 * camera handler, so each action is offered to both. Unlike C10, recording state is not kept
 * locally but queried from the camera on each toggle.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.command.CameraCommander
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline

/**
 * [com.galbedex.rcsdk.common.payload.PayloadType.THREE_BODY_CAMERA], 三体相机 on a serial port: an
 * EO camera speaking the #TPUD frames and a gimbal speaking the #TPUG frames on one link, as in
 * C12: the gimbal of DualAxisGimbalCamera with a camera. The RC's buttons reach both through
 * onHandleButton.
 */
open class ThreeBodyCamera(
    payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String
) : DualAxisGimbalCamera(payloadIndexType, pipeline, connectId) {

    /**
     * Shares writeData and isConnected with the gimbal core, so commands from both are interleaved
     * on one link.
     */
    private val topCameraCore = object : CameraCommander() {
        override fun writeData(cmd: String) {
            this@ThreeBodyCamera.writeData(cmd.toByteArray())
        }

        override fun isConnected(): Boolean {
            return this@ThreeBodyCamera.isConnected()
        }
    }

    private val cameraButtonHandler = object : CameraButtonHandler {
        override fun onTakePicture(callBack: CompletionCallback?) {
            topCameraCore.takePicture(callBack)
        }

        // Toggles from the state the camera reports, as C12 does.
        override fun onRecordVideo(callBack: CompletionCallback?) {
            // Two round trips: the state query, then start or stop. A failed query is reported and
            // nothing else is sent.
            topCameraCore.getRecordVideoState(object : CompletionCallbackWith<Boolean> {
                override fun onSuccess(value: Boolean?) {
                    // A null or false state counts as not recording, so the press starts
                    // recording.
                    if (value == true) {
                        topCameraCore.stopRecordVideo(callBack)
                    } else {
                        topCameraCore.startRecordVideo(callBack)
                    }
                }

                override fun onFailure(error: SkyException) {
                    callBack?.onResult(error)
                }
            })
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            topCameraCore.startRecordVideo(callBack)
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            topCameraCore.stopRecordVideo(callBack)
        }
    }

    override fun getPayloadType(): PayloadType {
        return PayloadType.THREE_BODY_CAMERA
    }

    /**
     * Each chunk goes to both cores, as in C12.
     */
    override fun onReadData(data: ByteArray) {
        super.onReadData(data)
        // The same bytes are decoded as UTF-8 text for the camera core after the gimbal core has
        // seen them, so each core also sees the other's traffic.
        topCameraCore.receiveData(String(data))
    }

    override fun onHandleButton(
        action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
    ) {
        // The gimbal handler runs first through super, then the camera handler; both receive the
        // same callback.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
}
