/*
 * Combines a gimbal and a camera on one payload link. A GalbedexGimbalControlCore sends gimbal
 * commands and a CameraCommander named topCameraCore sends camera commands; both write UTF-8
 * encoded strings through this payload's writeData and check its isConnected. Every incoming
 * buffer goes to both: raw bytes to the gimbal core, a UTF-8 decode to the camera core. Button
 * events go to the base class, then the gimbal handler, then the camera handler, whose callbacks
 * call this class's public methods. Most public methods forward one call to one core and pass the
 * caller's callback through unchanged.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.command.CameraCommander
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore

/*
C12 通信组件
*/
class C12 : BasePayload {

    constructor(
        payloadIndexType: PayloadIndexType,
        pipeline: Pipeline,
        connectId: String
    ) : super(payloadIndexType, pipeline, connectId)

    override fun getPayloadType(): PayloadType {
        return PayloadType.C12
    }

    /********************************************** 按钮事件 **********************************************/
    private val gimbalButtonHandler = object : GimbalButtonHandler() {

        /**
         * 显示屏底部开关
         */
        override fun onAkeyDown() {
            // Display switch positions map one-to-one onto AKey values and reuse akey, the same
            // path a direct call takes.
            akey(AKey.DOWN)
        }

        /**
         * 显示屏中位开关
         */
        override fun onAkeyMid() {
            akey(AKey.MID)
        }

        /**
         * 显示屏顶部开关
         */
        override fun onAkeyTop() {
            akey(AKey.TOP)
        }

        /**
         * 控制俯仰
         */
        override fun onControlPitch(speed: Float) {
            // The handler computes pitch and yaw speeds from button input, and they go straight to
            // the gimbal core.
            controlPitch(speed)
        }

        /**
         * 控制偏航
         */
        override fun onControlYaw(speed: Float) {
            controlYaw(speed)
        }
    }
    /**
     * Camera buttons are handled by an interface implementation; unlike the gimbal handler, no
     * setter in this class configures it.
     */
    private val cameraButtonHandler = object : CameraButtonHandler {

        /**
         * 拍照
         */
        override fun onTakePicture(callBack: CompletionCallback?) {
            // The optional callback is passed to the camera core unchanged, null included.
            takePicture(callBack)
        }

        /**
         * 录制视频
         */
        override fun onRecordVideo(callBack: CompletionCallback?) {
            // A single button toggles recording. It first queries the current state, and the reply
            // decides which command goes out, so each toggle needs a round trip to the camera.
            getRecordVideoState(object : CompletionCallbackWith<Boolean> {
                override fun onSuccess(t: Boolean?) {
                    // Only an explicit true stops recording; false or a null state both start it.
                    // For example, a reply of null leads to startRecordVideo.
                    if (t == true) {
                        stopRecordVideo(callBack)
                    } else {
                        startRecordVideo(callBack)
                    }
                }

                override fun onFailure(error: SkyException) {
                    // A failed state query ends the toggle: the error goes to the caller if a
                    // callback was given, and no start or stop is sent.
                    callBack?.onResult(error)
                }
            })
        }

        /**
         * 开始录制视频
         */
        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            startRecordVideo(callBack)
        }

        /**
         * 停止录制视频
         */
        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            stopRecordVideo(callBack)
        }
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // The same event and callback go to the base class, the gimbal handler and the camera
        // handler, in that order.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

    /**
     * 设置按钮控制模式
     */
    fun setRCButtonControlSpeedMode(
        mode: GimbalMoveMode,
        gearOrScale: Float
    ) {
        // Only button-driven gimbal motion uses this mode; direct controlPitch and controlYaw
        // calls use the speed they are given.
        gimbalButtonHandler.setSpeedMode(mode, gearOrScale)
    }

    /**
     * 设置按钮控制最小速度
     */
    fun setRCButtonControlMinSpeed(minSpeed: Float) {
        gimbalButtonHandler.setMinSpeed(minSpeed)
    }

    /********************************************** 云台 **********************************************/

    override fun onReadData(data: ByteArray) {
        // Both cores see every buffer. The gimbal core gets the raw bytes; the camera core gets
        // the same bytes decoded as UTF-8, in which malformed sequences become replacement
        // characters.
        galbedexGimbalControlCore.receiveData(data)
        topCameraCore.receiveData(data.toString(Charsets.UTF_8))
    }

    /**
     * Gimbal command core; link state and writes are delegated to this payload, the same as for
     * the camera core.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {

        override fun isConnected(): Boolean {
            return this@C12.isConnected()
        }

        override fun writeData(cmd: String) {
            // toByteArray() encodes the string command as UTF-8 before it is written.
            this@C12.writeData(cmd.toByteArray())
        }
    }

    /**
     * 模拟显示屏开关
     */
    fun akey(akey: AKey) {
        galbedexGimbalControlCore.akey(akey)
    }

    /**
     * 控制云台俯仰角
     */
    fun controlPitch(speed: Float) {
        galbedexGimbalControlCore.controlPitch(speed)
    }

    /**
     * 控制云台偏航角
     */
    fun controlYaw(speed: Float) {
        galbedexGimbalControlCore.controlYaw(speed)
    }


    /**
     * 获取云台机型
     */
    fun getModel(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getModel(callBack)
    }

    /**
     * 调整俯仰角到指定值
     */
    fun gotoPitch(targetAngle: Float) {
        // The goto methods take a target angle, while controlPitch and controlYaw take a speed.
        galbedexGimbalControlCore.gotoPitch(targetAngle)
    }

    /**
     * 调整横滚角到指定值
     */
    fun gotoRoll(targetAngle: Float) {
        galbedexGimbalControlCore.gotoRoll(targetAngle)
    }

    /**
     * 调整偏航角到指定值
     */
    fun gotoYaw(targetAngle: Float) {
        galbedexGimbalControlCore.gotoYaw(targetAngle)
    }

    /**
     * 获取云台固件版本
     */
    fun getGimbalVersion(callBack: CompletionCallbackWith<String>) {
        // The gimbal core answers this query; getCameraVersion asks the camera core separately.
        galbedexGimbalControlCore.getVersion(callBack)
    }

    /**
     * 设置吊舱组件模式
     */
    fun setGimbalAssemblyMode(gimbalAssemblyMode: GimbalAssemblyMode) {
        // This and the gimbal setters below take no callback, so the caller gets no result back
        // from them.
        galbedexGimbalControlCore.setGimbalAssemblyMode(gimbalAssemblyMode)
    }

    /**
     * 设置云台控制模式
     */
    fun setGimbalControlMode(gimbalControlMode: GimbalControlMode) {
        galbedexGimbalControlCore.setGimbalControlMode(gimbalControlMode)
    }

    /**
     * 云台精调
     */
    fun setGimbalFineTuning(gimbalFineTuning: GimbalFineTuning) {
        galbedexGimbalControlCore.setGimbalFineTuning(gimbalFineTuning)
    }

    /**
     * 设置云台校准模式
     */
    fun setGimbalCalibration(gimbalCalibration: GimbalCalibration) {
        galbedexGimbalControlCore.setGimbalCalibration(gimbalCalibration)
    }

    /**
     * 图传推送云台姿态
     */
    fun setPushAttitudeEnable(enable: Boolean) {
        galbedexGimbalControlCore.setPushAttitudeEnable(enable)
    }

    /********************************************** 相机 **********************************************/

    private val topCameraCore = object : CameraCommander() {

        // The camera core uses the same connection check and write path as the gimbal core, so
        // commands from both share one link.
        override fun isConnected(): Boolean {
            return this@C12.isConnected()
        }

        override fun writeData(cmd: String) {
            // The camera command string is encoded as UTF-8 by toByteArray() before writing.
            this@C12.writeData(cmd.toByteArray())
        }
    }

    /**
     * 拍照
     */
    fun takePicture(callBack: CompletionCallback?) {
        topCameraCore.takePicture(callBack)
    }


    /**
     * 开始录制视频
     */
    fun startRecordVideo(callBack: CompletionCallback?) {
        topCameraCore.startRecordVideo(callBack)
    }

    /**
     * 停止录制视频
     */
    fun stopRecordVideo(callBack: CompletionCallback?) {
        topCameraCore.stopRecordVideo(callBack)
    }

    /**
     * 重置相机
     */
    fun reset(callBack: CompletionCallback?) {
        topCameraCore.reset(callBack)
    }

    /**
     * 重启相机
     */
    fun reboot(callBack: CompletionCallback?) {
        topCameraCore.reboot(callBack)
    }

    /**
     * 调整一次变倍
     */
    fun addZoomRatios(callBack: CompletionCallback?) {
        // Changes zoom by one step relative to the current value; setZoomRatios sets an absolute
        // value instead.
        topCameraCore.addZoomRatios(callBack)
    }

    /**
     * 调整一次变倍
     */
    fun subtractZoomRatios(callBack: CompletionCallback?) {
        topCameraCore.subtractZoomRatios(callBack)
    }

    /**
     * 设置变倍
     */
    fun setZoomRatios(ratios: Int, callBack: CompletionCallback?) {
        topCameraCore.setZoomRatios(ratios, callBack)
    }

    /**
     * 配置网关。
     */
    fun setGateway(gateway: String, callBack: CompletionCallback?) {
        topCameraCore.setGateway(gateway, callBack)
    }

    /**
     * 配置相机 IP
     */
    fun setIP(ip: String, callBack: CompletionCallback?) {
        topCameraCore.setIP(ip, callBack)
    }

    /**
     * 设置热图色系
     */
    fun setThermalPalette(thermalPalette: ThermalPalette, callBack: CompletionCallback?) {
        topCameraCore.setThermalPalette(thermalPalette, callBack)
    }

    /**
     * 设置视频效果配置
     */
    fun setVideoEffectConfig(videoEffectConfig: VideoEffectConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoEffectConfig(videoEffectConfig, callBack)
    }

    /**
     * 设置视频配置
     */
    fun setVideoConfig(videoConfig: VideoConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoConfig(videoConfig, callBack)
    }

    /**
     * 开启锅盖效应校正
     */
    fun setCorrectionOfPotLidEffect(callBack: CompletionCallback?) {
        // The whole ExtConfig is sent. The first flag and the OSD go as false, and only the lid
        // correction is true, so calling this also sends the OSD off.
        topCameraCore.setExtConfig(
            ExtConfig(
                false,
                osd = false,
                calibrationThermal = true
            ), callBack
        )
    }

    /**
     * 校准时间
     */
    fun setTime(timestamp: Long, callBack: CompletionCallback?) {
        topCameraCore.setTime(timestamp, callBack)
    }

    /**
     * 设置分辨率
     */
    fun setResolution(resolution: Resolution, callBack: CompletionCallback?) {
        topCameraCore.setResolution(resolution, callBack)
    }

    /**
     * 获取录像状态
     */
    fun getRecordVideoState(callBack: CompletionCallbackWith<Boolean>) {
        // The record button toggle also calls this; its reply decides whether recording starts or
        // stops.
        topCameraCore.getRecordVideoState(callBack)
    }

    /**
     * 获取 SD 卡容量
     */
    fun getSDCardCapacity(callBack: CompletionCallbackWith<SDCardCapacity>) {
        topCameraCore.getSDCardCapacity(callBack)
    }

    /**
     * 获取视频配置
     */
    fun getVideoConfig(callBack: CompletionCallbackWith<VideoConfig>) {
        topCameraCore.getVideoConfig(callBack)
    }

    /**
     * 获取视频效果配置
     */
    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) {
        topCameraCore.getVideoEffectConfig(callBack)
    }

    /**
     * 获取变倍值。
     */
    fun getZoomRatios(callBack: CompletionCallbackWith<Int>) {
        topCameraCore.getZoomRatios(callBack)
    }

    /**
     * 获取相机固件版本。
     */
    fun getCameraVersion(callBack: CompletionCallbackWith<String>) {
        topCameraCore.getCameraVersion(callBack)
    }

    /**
     * 获取分辨率
     */
    fun getResolution(callBack: CompletionCallbackWith<Resolution>) {
        topCameraCore.getResolution(callBack)
    }

    /**
     * 获取热图色系
     */
    fun getThermalPalette(callBack: CompletionCallbackWith<ThermalPalette>) {
        topCameraCore.getThermalPalette(callBack)
    }

}
