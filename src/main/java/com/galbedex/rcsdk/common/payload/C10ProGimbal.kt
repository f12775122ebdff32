/*
 * Drives a gimbal payload through one GalbedexGimbalControlCore over the pipeline link that
 * BasePayload holds. The core builds outgoing commands as strings, and this class encodes them to
 * bytes and writes them with writeData. Incoming buffers from onReadData go straight into the
 * core, and are also logged as hex when debug is on. Remote-controller button events enter through
 * onHandleButton, go to the base class and then to a GimbalButtonHandler, whose callbacks call
 * akey, controlPitch and controlYaw here. Button presses and direct calls therefore reach the core
 * through the same methods.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.ByteConverter

/*
C10Pro 通信组件
*/
@Deprecated(message = "使用C10Pro代替")
class C10ProGimbal : BasePayload {

    /**
     * Class-level debug flag read by onReadData. It stays equal to the core's flag only when
     * changed through setDebug.
     */
    private var isDebug = false

    constructor(
        payloadIndexType: PayloadIndexType,
        pipeline: Pipeline,
        connectId: String
    ) : super(payloadIndexType, pipeline, connectId)

    override fun getPayloadType(): PayloadType {
        return PayloadType.C10PRO_GIMBAL
    }

    /********************************************** 按钮事件 **********************************************/
    private val gimbalButtonHandler = object : GimbalButtonHandler() {

        /**
         * 显示屏底部开关
         */
        override fun onAkeyDown() {
            // Each display switch position maps to one AKey value and goes through akey, the same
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
            // The handler produces the speed value; this class forwards it unchanged to the core.
            controlPitch(speed)
        }

        /**
         * 控制偏航
         */
        override fun onControlYaw(speed: Float) {
            controlYaw(speed)
        }
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // The base class handles the event first, then the gimbal handler gets the same action,
        // values and callback.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

    /**
     * 设置按钮控制模式
     */
    fun setRCButtonControlSpeedMode(
        mode: GimbalMoveMode,
        gearOrScale: Float
    ) {
        // Only button-driven motion uses this setting; direct controlPitch and controlYaw calls
        // pass their speed to the core as given.
        gimbalButtonHandler.setSpeedMode(mode, gearOrScale)
    }

    /**
     * 设置按钮控制最小速度
     */
    fun setRCButtonControlMinSpeed(minSpeed: Float) {
        gimbalButtonHandler.setMinSpeed(minSpeed)
    }

    /********************************************** 云台生命周期 **********************************************/

    @Synchronized
    override fun onConnected() {
        // Synchronized on this instance, so connect and disconnect notifications run one at a
        // time; the work itself is in the base class.
        super.onConnected()
    }

    /**
     * Uses the same lock as onConnected, so a disconnect cannot interleave with a connect on this
     * instance.
     */
    @Synchronized
    override fun onDisconnect() {
        super.onDisconnect()
    }

    override fun onReadData(data: ByteArray) {
        // The core parses the bytes first; when debug is on, the same buffer is then logged as a
        // hex string.
        galbedexGimbalControlCore.receiveData(data)
        if (isDebug) {
            Logger.getInstance().log(ByteConverter.toHexString(data))
        }
    }

    fun setDebug(isDebug: Boolean){
        this.isDebug = isDebug
        // Both flags change together; setting only the core's flag would leave this class's hex
        // logging unchanged.
        galbedexGimbalControlCore.isDebug = isDebug
    }

    fun isDebug(): Boolean {
        return this.isDebug
    }

    /********************************************** 云台控制 **********************************************/

    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {

        override fun isConnected(): Boolean {
            // The core has no link of its own and asks this payload for connection state.
            return this@C10ProGimbal.isConnected()
        }

        override fun writeData(cmd: String) {
            // The core's commands are strings; toByteArray() encodes them as UTF-8 before they go
            // to the pipeline.
            this@C10ProGimbal.writeData(cmd.toByteArray())
        }
    }

    /**
     * 显示屏开关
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
        galbedexGimbalControlCore.gotoPitch(targetAngle)
    }

    /**
     * 调整偏航角到指定值
     */
    fun gotoYaw(targetAngle: Float) {
        galbedexGimbalControlCore.gotoYaw(targetAngle)
    }
}
