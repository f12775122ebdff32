/*
 * Gives a ButtonHandler for cameras: implementers supply four camera calls, and the default
 * onHandleButton picks one by action and hands it the callback.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.callback.CompletionCallback

/**
 * Maps the camera actions to the camera's calls, which report to the callback; other actions are
 * ignored.
 */
interface CameraButtonHandler : ButtonHandler {
    fun onTakePicture(callBack: CompletionCallback?)

    fun onRecordVideo(callBack: CompletionCallback?)

    fun onStartRecordVideo(callBack: CompletionCallback?)

    fun onStopRecordVideo(callBack: CompletionCallback?)

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // Channel values go unused here. For any action other than these four the callback is
        // never called, so the caller gets no result.
        when (action) {
            ButtonAction.CAMERA_TAKE_PICTURE -> onTakePicture(callback)
            ButtonAction.CAMERA_RECORDVIDEO -> onRecordVideo(callback)
            ButtonAction.CAMERA_START_RECORDVIDEO -> onStartRecordVideo(callback)
            ButtonAction.CAMERA_STOP_RECORDVIDEO -> onStopRecordVideo(callback)
            else -> {
                // ignore
            }
        }
    }
}
