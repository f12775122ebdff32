/*
 * Drives a C10PRO payload that combines a gimbal and a camera on one data channel, and offers
 * gimbal motion, camera, video and LED/OSD settings as callback-based calls. Gimbal calls go to a
 * GalbedexGimbalControlCore and camera calls go to a CameraCommander. Both send their string
 * commands as bytes through this payload's writeData and take their connection state from it.
 * Every incoming packet is handed to both cores. Remote-control button events fan out to three
 * handlers that call back into the same public methods, so a button press and a direct API call
 * reach the device the same way.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.command.CameraCommander
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.button.LEDButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore

/**
 * [com.galbedex.rcsdk.common.payload.PayloadType.C10PRO]
 */
class C10Pro(
    payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {

    /**
     * Maps gimbal button events to gimbal motion. The three AKey hooks call akey with TOP, MID or
     * DOWN, and the stick hooks pass their speed to controlPitch or controlYaw. Its speed settings
     * are changed through setRCButtonControlMinSpeed and setRCButtonControlSpeedMode.
     */
    private val gimbalButtonHandler = object : GimbalButtonHandler() {

        override fun onAkeyTop() {
            akey(AKey.TOP)
        }

        override fun onAkeyMid() {
            akey(AKey.MID)
        }

        override fun onAkeyDown() {
            akey(AKey.DOWN)
        }

        override fun onControlPitch(speed: Float) {
            controlPitch(speed)
        }

        override fun onControlYaw(speed: Float) {
            controlYaw(speed)
        }
    }

    private val cameraButtonHandler = object : CameraButtonHandler {
        override fun onTakePicture(callBack: CompletionCallback?) {
            takePicture(callBack)
        }

        // Toggles recording by asking the device for its current state first, with no local flag.
        // A result of true stops recording, while false or null starts it. If the state query
        // fails, that error goes to callBack and no start or stop command is sent.
        override fun onRecordVideo(callBack: CompletionCallback?) {
            // 根据当前录像状态切换开始/停止录像
            getRecordVideoState(object : CompletionCallbackWith<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    if (result == true) {
                        stopRecordVideo(callBack)
                    } else {
                        startRecordVideo(callBack)
                    }
                }

                override fun onFailure(e: SkyException) {
                    callBack?.onResult(e)
                }
            })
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

    private val ledButtonHandler = object : LEDButtonHandler {

        // Toggles the LED from the state the device reports: true leads to setLed(false) and false
        // leads to setLed(true). A null state or a failed read leaves the LED unchanged. Nothing
        // is reported back, because no callback is passed on. One toggle reads the ext config
        // twice, once here and once inside setLed.
        override fun onLedOnOrOff() {
            // 根据当前闪光灯状态切换开关
            getLed(object : CompletionCallbackWith<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    if (result != null) {
                        setLed(!result, null)
                    }
                }

                override fun onFailure(e: SkyException) {
                }
            })
        }

        override fun onLedOn() {
            setLed(true, null)
        }

        override fun onLedOff() {
            setLed(false, null)
        }
    }

    /**
     * Adapter that lets the gimbal core write through this payload's channel, encoding each string
     * command to bytes with Kotlin's default UTF-8.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {

        override fun writeData(cmd: String) {
            this@C10Pro.writeData(cmd.toByteArray())
        }

        override fun isConnected(): Boolean {
            return this@C10Pro.isConnected()
        }
    }

    /**
     * Camera adapter that shares the gimbal core's write channel and connection state, so commands
     * from both cores go out on the same link.
     */
    private val topCameraCore = object : CameraCommander() {

        // 写入数据体通道
        override fun writeData(cmd: String) {
            this@C10Pro.writeData(cmd.toByteArray())
        }

        // 设备是否连接
        override fun isConnected(): Boolean {
            return this@C10Pro.isConnected()
        }
    }

    override fun getPayloadType(): PayloadType {
        return PayloadType.C10PRO
    }

    /**
     * 获取相机版本
     */
    fun getCameraVersion(callBack: CompletionCallbackWith<String>) {
        topCameraCore.getCameraVersion(callBack)
    }

    /**
     * 获取三轴系列
     */
    fun getModel(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getModel(callBack)
    }

    /**
     * 获取三轴版本
     */
    fun getGimbalVersion(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getVersion(callBack)
    }

    /**
     * 控制三轴YAW轴运动
     *
     * [speed]yaw轴运动速度
     */
    fun controlYaw(speed: Float) {
        // Speed goes straight to the gimbal core and does not pass through gimbalButtonHandler or
        // its RC speed settings; the same holds for controlPitch.
        galbedexGimbalControlCore.controlYaw(speed)
    }

    /**
     * 控制三轴Pitch轴运动
     *
     * [speed]pitch轴运动速度
     */
    fun controlPitch(speed: Float) {
        galbedexGimbalControlCore.controlPitch(speed)
    }

    /**
     * 设置三轴控制模式
     */
    fun setGimbalControlMode(mode: GimbalControlMode) {
        galbedexGimbalControlCore.setGimbalControlMode(mode)
    }

    /**
     * 让三轴Yaw轴转动到某个角度
     *
     * [angle]目标角度
     */
    fun gotoYaw(angle: Float) {
        // Target angles are passed to the gimbal core unchanged, with no range check here;
        // gotoPitch and gotoRoll work the same way.
        galbedexGimbalControlCore.gotoYaw(angle)
    }

    /**
     * 让三轴Pitch轴转动到某个角度
     *
     * [angle]目标角度
     */
    fun gotoPitch(angle: Float) {
        galbedexGimbalControlCore.gotoPitch(angle)
    }

    /**
     * 让三轴Roll轴转动到某个角度
     *
     * [angle]目标角度
     */
    fun gotoRoll(angle: Float) {
        galbedexGimbalControlCore.gotoRoll(angle)
    }

    /**
     * 模拟AKEY运动
     */
    fun akey(a: AKey) {
        galbedexGimbalControlCore.akey(a)
    }

    /**
     * 设置三轴校准参数
     */
    fun setGimbalCalibration(calibration: GimbalCalibration) {
        galbedexGimbalControlCore.setGimbalCalibration(calibration)
    }

    /**
     * 设置微调量
     */
    fun setGimbalFineTuning(fineTuning: GimbalFineTuning) {
        galbedexGimbalControlCore.setGimbalFineTuning(fineTuning)
    }

    /**
     * 设置三轴安装方式
     */
    fun setGimbalAssemblyMode(mode: GimbalAssemblyMode) {
        galbedexGimbalControlCore.setGimbalAssemblyMode(mode)
    }

    /**
     * 设置IP地址
     */
    fun setIP(ip: String, callBack: CompletionCallback?) {
        // IP and gateway strings are sent to the camera core as given, with no format check here.
        topCameraCore.setIP(ip, callBack)
    }

    /**
     * 设置网关地址
     */
    fun setGateway(gateway: String, callBack: CompletionCallback?) {
        topCameraCore.setGateway(gateway, callBack)
    }

    /**
     * 设置分辨率
     */
    fun setResolution(resolution: Resolution, callBack: CompletionCallback?) {
        topCameraCore.setResolution(resolution, callBack)
    }

    /**
     * 获取分辨率
     */
    fun getResolution(callBack: CompletionCallbackWith<Resolution>) {
        topCameraCore.getResolution(callBack)
    }

    /**
     * 打开或关闭闪光灯
     *
     * [onOrOff]true 打开， false 关闭
     */
    fun setLed(onOrOff: Boolean, callBack: CompletionCallback?) {
        // This reads the current ext config first so that only the LED flag changes and the
        // device's OSD setting is written back as it was. The third field is always sent as false.
        // A read failure or a null config is passed to the callback and nothing is written.
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(result: ExtConfig?) {
                if (result == null) {
                    callBack?.onResult(ErrorException())
                    return
                }
                topCameraCore.setExtConfig(
                    ExtConfig(onOrOff, result.osd, false), callBack
                )
            }

            override fun onFailure(e: SkyException) {
                callBack?.onResult(e)
            }
        })
    }

    /**
     * 获取闪光灯状态
     */
    fun getLed(callBack: CompletionCallbackWith<Boolean>) {
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(result: ExtConfig?) {
                if (result == null) {
                    callBack.onFailure(ErrorException())
                    return
                }
                // Only the led field of the ext config is returned. A null config is reported as a
                // failure with ErrorException, so the caller never gets a null success.
                callBack.onSuccess(result.led)
            }

            override fun onFailure(e: SkyException) {
                callBack.onFailure(e)
            }
        })
    }

    /**
     * 设置/开启 OSD
     *
     * [boolean]true 打开， false 关闭
     */
    fun setOSD(boolean: Boolean, callBack: CompletionCallback?) {
        // Works like setLed but keeps the stored led value and replaces only the OSD flag, again
        // sending false as the third field. Example: a stored config of led=true, osd=false with
        // setOSD(true) writes ExtConfig(true, true, false).
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(result: ExtConfig?) {
                if (result == null) {
                    callBack?.onResult(ErrorException())
                    return
                }
                topCameraCore.setExtConfig(
                    ExtConfig(result.led, boolean, false), callBack
                )
            }

            override fun onFailure(e: SkyException) {
                callBack?.onResult(e)
            }
        })
    }

    /**
     * 获取OSD状态
     */
    fun getOSD(callBack: CompletionCallbackWith<Boolean>) {
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(result: ExtConfig?) {
                if (result == null) {
                    callBack.onFailure(ErrorException())
                    return
                }
                // Same read as getLed, but only the osd field is passed on.
                callBack.onSuccess(result.osd)
            }

            override fun onFailure(e: SkyException) {
                callBack.onFailure(e)
            }
        })
    }

    /**
     * 设置时间
     */
    fun setTime(time: Long, callBack: CompletionCallback?) {
        topCameraCore.setTime(time, callBack)
    }

    /**
     * 拍照
     */
    fun takePicture(callBack: CompletionCallback?) {
        topCameraCore.takePicture(callBack)
    }

    /**
     * 开始录像
     * [callBack]
     */
    fun startRecordVideo(callBack: CompletionCallback?) {
        // Sends start every time it is called; only the toggle in cameraButtonHandler checks the
        // current state first.
        topCameraCore.startRecordVideo(callBack)
    }

    /**
     * 停止录像
     * [callBack]
     */
    fun stopRecordVideo(callBack: CompletionCallback?) {
        topCameraCore.stopRecordVideo(callBack)
    }

    /**
     * 获取录像状态
     */
    fun getRecordVideoState(callBack: CompletionCallbackWith<Boolean>) {
        topCameraCore.getRecordVideoState(callBack)
    }

    /**
     * 设置视频编码参数
     */
    fun setVideoConfig(config: VideoConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoConfig(config, callBack)
    }

    /**
     * 获取视频编码参数
     */
    fun getVideoConfig(callBack: CompletionCallbackWith<VideoConfig>) {
        topCameraCore.getVideoConfig(callBack)
    }

    /**
     * 设置视频编辑参数
     */
    fun setVideoEffectConfig(config: VideoEffectConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoEffectConfig(config, callBack)
    }

    /**
     * 获取视频编辑参数
     */
    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) {
        topCameraCore.getVideoEffectConfig(callBack)
    }

    /**
     * 设置遥控器摇杆控制时云台的最小运动速度
     *
     * [speed]云台最小转动速度
     */
    fun setRCButtonControlMinSpeed(speed: Float) {
        // The value is stored only in gimbalButtonHandler. Direct controlYaw and controlPitch
        // calls do not go through that handler.
        gimbalButtonHandler.setMinSpeed(speed)
    }

    /**
     * 设置遥控器摇杆控制时云台的运动速度参数
     *
     * [mode]速度模式 [gearOrScale]档位或系数
     */
    fun setRCButtonControlSpeedMode(mode: GimbalMoveMode, gearOrScale: Float) {
        gimbalButtonHandler.setSpeedMode(mode, gearOrScale)
    }

    /**
     * The gimbal core receives the raw bytes and the camera core receives them decoded as a UTF-8
     * string. The same packet reaches both cores, whichever device it came from.
     */
    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)

        topCameraCore.receiveData(String(data))
    }

    override fun onHandleButton(
        action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
    ) {
        // Base handling runs first. The gimbal, camera and LED handlers then each get the same
        // event and the same callback, in that order, so one event can start actions in more than
        // one handler.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        ledButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
}
