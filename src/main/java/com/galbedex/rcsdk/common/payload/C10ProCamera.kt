/*
 * Drives the older C10PRO_CAMERA payload through an AT-command client. It offers version, LED,
 * photo, recording, network, video-encoding, restart and time calls, each with a callback. The
 * client writes its string commands as bytes through this payload's channel, and every incoming
 * packet is decoded to a string and handed back to it. Recording state is kept locally in
 * isStartRecord, which the camera button toggle reads. Video settings are converted from this
 * package's T31 types to the command layer's types here, and C10ProCameraVideoConfigCallback does
 * the reverse mapping.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.command.AtCommandClient
import com.galbedex.rcsdk.command.CoreNetConfig
import com.galbedex.rcsdk.command.CoreVideoConfig
import com.galbedex.rcsdk.command.VideoEncoding
import com.galbedex.rcsdk.command.VideoResolution
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.log.Logger

/**
 * [com.galbedex.rcsdk.common.payload.PayloadType.C10PRO_CAMERA]
 */
@Deprecated(message = "使用C10Pro代替")
class C10ProCamera(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String,
) : BasePayload(payloadIndexType, pipeline, connectId) {

    /**
     * Starts false and changes only when a start or stop call on this instance reports no error.
     * Recording started or stopped by any other means does not change it.
     */
    private var isStartRecord = false

    private val cameraButtonHandler = object : CameraButtonHandler {
        override fun onTakePicture(callBack: CompletionCallback?) {
            takePicture(callBack)
        }

        override fun onRecordVideo(callBack: CompletionCallback?) {
            // Example: after a successful startRecordVideo the flag is true, so the next toggle
            // sends stop. If that stop fails, the flag stays true and the following toggle sends
            // stop again.
            if (isStartRecord) {
                // 已开始录像，停止录像
                stopRecordVideo(callBack)
            } else {
                // 未开始录像，开始录像
                startRecordVideo(callBack)
            }
        }

        /**
         * 开始录像
         */
        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            startRecordVideo(callBack)
        }

        /**
         * 停止录像
         */
        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            stopRecordVideo(callBack)
        }
    }

    /**
     * Adapter that UTF-8 encodes each command and writes it to this payload's channel; its
     * connection state comes from the payload.
     */
    private val t31CameraCore = object : AtCommandClient() {

        // 写入数据体通道
        override fun writeData(cmd: String) {
            this@C10ProCamera.writeData(cmd.toByteArray())
        }

        // 设备是否连接
        override fun isConnected(): Boolean {
            return this@C10ProCamera.isConnected()
        }
    }

    var isDebug = false

    /**
     * Passes the message to the shared Logger only while isDebug is true; otherwise the message is
     * dropped.
     */
    private fun printLog(log: String) {
        if (isDebug) {
            Logger.getInstance().log(log)
        }
    }

    override fun getPayloadType(): PayloadType {
        return PayloadType.C10PRO_CAMERA
    }

    /**
     * 获取相机版本
     */
    fun getVersion(callback: CompletionCallbackWith<String>) {
        t31CameraCore.getVersion(callback)
    }

    /**
     * 设置LED开关
     */
    fun setLED(boolean: Boolean, callback: CompletionCallback?) {
        t31CameraCore.setLED(boolean, callback)
    }

    /**
     * 获取LED状态
     */
    fun getLED(callback: CompletionCallbackWith<Boolean>) {
        t31CameraCore.getLED(callback)
    }

    /**
     * 拍照
     */
    fun takePicture(callback: CompletionCallback?) {
        t31CameraCore.takePicture(callback)
    }

    /**
     * 开始录像
     */
    fun startRecordVideo(callback: CompletionCallback?) {
        // The flag becomes true only on a null error, and the caller's callback gets the same
        // result in either case.
        t31CameraCore.startRecordVideo { e ->
            if (e == null) isStartRecord = true
            callback?.onResult(e)
        }
    }

    /**
     * 停止录像
     */
    fun stopRecordVideo(callback: CompletionCallback?) {
        // Mirrors the start call: the flag is cleared only when stop reports no error.
        t31CameraCore.stopRecordVideo { e ->
            if (e == null) isStartRecord = false
            callback?.onResult(e)
        }
    }

    /**
     * 设置网络配置
     */
    fun setNetConfig(t31NetConfig: T31NetConfig, callback: CompletionCallback?) {
        // Only ip and gateway are carried over into the command-layer config.
        val coreNetConfig = CoreNetConfig(t31NetConfig.ip, t31NetConfig.gateway)
        t31CameraCore.setNetConfig(coreNetConfig, callback)
    }

    /**
     * 获取视频编码参数
     */
    fun getVideoConfig(callback: CompletionCallbackWith<T31VideoConfig>) {
        t31CameraCore.getVideoConfig(C10ProCameraVideoConfigCallback(callback))
    }

    /**
     * 设置视频编码参数
     */
    fun setVideoConfig(
        t31VideoConfig: T31VideoConfig,
        callback: CompletionCallback?,
    ) {
        // Each T31 constant maps to the command-layer constant of the same name. These
        // when-expressions must cover every constant, so a constant added to either type needs a
        // branch here and in C10ProCameraVideoConfigCallback.
        val videoResolution = when (t31VideoConfig.resolution) {
            T31Resolution.UNKNOWN -> VideoResolution.UNKNOWN
            T31Resolution.VIDEO_320x180 -> VideoResolution.VIDEO_320x180
            T31Resolution.VIDEO_640x360 -> VideoResolution.VIDEO_640x360
            T31Resolution.VIDEO_1280x720 -> VideoResolution.VIDEO_1280x720
        }
        val videoEncoding = when (t31VideoConfig.encodingFormat) {
            T31EncodingFormat.UNKNOWN -> VideoEncoding.UNKNOWN
            T31EncodingFormat.H264 -> VideoEncoding.H264
            T31EncodingFormat.H265 -> VideoEncoding.H265
        }

        // Frame rate, bitrate, GOP and flip pass through unchanged, with no range check here.
        val coreConfig = CoreVideoConfig(
            videoResolution,
            videoEncoding,
            t31VideoConfig.frameRate,
            t31VideoConfig.bitrate,
            t31VideoConfig.gop,
            t31VideoConfig.flip
        )

        t31CameraCore.setVideoConfig(coreConfig, callback)
    }

    /**
     * 重启相机模块
     */
    fun restart(callback: CompletionCallback?) {
        t31CameraCore.restart(callback)
    }

    /**
     * 设置时间
     */
    fun setTime(time: Long, callback: CompletionCallback?) {
        t31CameraCore.setTime(time, callback)
    }

    override fun onReadData(data: ByteArray) {
        // Each packet is decoded to a UTF-8 string on its own, so a reply split over two packets
        // reaches the client as two separate strings.
        t31CameraCore.receiveData(String(data))
    }

    override fun onHandleButton(
        action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
    ) {
        // Base handling runs first, then the camera handler; this payload has no gimbal or LED
        // button handling.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
}
