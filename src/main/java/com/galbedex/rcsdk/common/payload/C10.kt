/*
 * Connects an AtCommandClient to this payload's pipeline. The client's AT strings are written out
 * as bytes, and every chunk read is decoded to a String and fed back to it. Camera button actions
 * go through a CameraButtonHandler to the client, which answers the callback. Recording state
 * lives in isStartRecord and changes only on successful start and stop replies.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.command.AtCommandClient
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.pipeline.Pipeline

/**
 * [com.galbedex.rcsdk.common.payload.PayloadType.C10], the C10 camera over TCP: a T31 camera
 * speaking the AT+ commands, as in C10ProCamera. The RC's camera buttons drive it through
 * onHandleButton.
 */
open class C10(
    payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {

    /**
     * Tracked locally, as in C10ProCamera: the camera has no query for it.
     */
    private var isStartRecord = false

    /**
     * Adapter: strings are encoded as UTF-8, Kotlin's default, and sent through
     * BasePayload.writeData; connection state comes from the pipeline.
     */
    private val t31CameraCore = object : AtCommandClient() {
        override fun writeData(cmd: String) {
            this@C10.writeData(cmd.toByteArray())
        }

        override fun isConnected(): Boolean {
            return this@C10.isConnected()
        }
    }

    private val cameraButtonHandler = object : CameraButtonHandler {
        override fun onTakePicture(callBack: CompletionCallback?) {
            t31CameraCore.takePicture(callBack)
        }

        override fun onRecordVideo(callBack: CompletionCallback?) {
            // Toggles by the local flag. Because the flag changes only on success, a failed start
            // leaves it false and the next press tries to start again.
            if (isStartRecord) onStopRecordVideo(callBack) else onStartRecordVideo(callBack)
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            t31CameraCore.startRecordVideo { e ->
                if (e == null) isStartRecord = true
                // Called after the flag update, so the caller already sees the new state; errors
                // pass through unchanged.
                callBack?.onResult(e)
            }
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            t31CameraCore.stopRecordVideo { e ->
                if (e == null) isStartRecord = false
                callBack?.onResult(e)
            }
        }
    }

    override fun getPayloadType(): PayloadType {
        return PayloadType.C10
    }

    override fun onReadData(data: ByteArray) {
        // Each chunk is decoded as UTF-8 on its own and passed to the AT client as text.
        t31CameraCore.receiveData(String(data))
    }

    override fun onHandleButton(
        action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
    ) {
        // BasePayload's version does nothing; the camera handler then acts only on the four camera
        // actions.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
}
