/*
 * Controls a gimbal payload by turning calls into text commands. Remote-controller button events
 * reach gimbalButtonHandler, which calls akey, controlPitch or controlYaw. Those calls, like the
 * other public methods, go to galbedexGimbalControlCore. The core sends its command strings back
 * through sendCMDData, which encodes them and passes them to BasePayload.writeData. Received bytes
 * go the other way, from onReadData into the core. The LED state is tracked only here and is not
 * read back from the device.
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

class C20Gimbal(payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId:String) :
    BasePayload(payloadIndexType, pipeline,connectId) {

    /**
     * When true, every received packet is also logged as a hex string, after the core has taken
     * it.
     */
    var isDebug : Boolean = false

    override fun getPayloadType(): PayloadType {
        return PayloadType.C20_GIMBAL
    }

    /**
     * The last LED state requested; it starts false, so the first toggleLED() sends the on
     * command.
     */
    private var LEDOn: Boolean = false

    /**
     * Button callbacks call this class's own public methods, so button-driven moves follow the
     * same path to the core as direct API calls.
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

    /**
     * The qualified this is needed here, because inside the object a plain isConnected() would
     * call the core's own override.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun writeData(cmd: String) {
            sendCMDData(cmd)
        }

        override fun isConnected(): Boolean {
            return this@C20Gimbal.isConnected()
        }
    }

    @Synchronized
    override fun onConnected() {
        super.onConnected()
    }

    @Synchronized
    override fun onDisconnect() {
        super.onDisconnect()
    }

    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)

        if (isDebug){
            Logger.getInstance().log(ByteConverter.toHexString(data))
        }

    }

    /**
     * Flips the tracked state, so from false this sends "AT+LED -t1\r\n".
     */
    fun toggleLED(){
        toggleLED(!LEDOn)
    }

    fun toggleLED(offON:Boolean){
        // The flag is stored before the send, so it changes even if the write does not reach the
        // device.
        LEDOn = offON
        sendCMDData(if (LEDOn) "AT+LED -t1\r\n" else "AT+LED -t0\r\n")
    }

    fun getModel(callBack: CompletionCallbackWith<String>){
        galbedexGimbalControlCore.getModel(callBack)
    }

    fun getGimbalVersion(callBack: CompletionCallbackWith<String>){
        galbedexGimbalControlCore.getVersion(callBack)
    }

    fun setGimbalControlMode(mode: GimbalControlMode){
        galbedexGimbalControlCore.setGimbalControlMode(mode)
    }

    fun setGimbalFineTuning(fineTuning: GimbalFineTuning){
        galbedexGimbalControlCore.setGimbalFineTuning(fineTuning)
    }

    fun akey(key: AKey){
        galbedexGimbalControlCore.akey(key)
    }

    /**
     * Speed settings go to the button handler only, while direct controlYaw and controlPitch calls
     * skip it.
     */
    fun setRCButtonControlSpeedMode(mode: GimbalMoveMode, gearOrScale:Float){
        gimbalButtonHandler.setSpeedMode(mode, gearOrScale)
    }

    fun controlYaw(speed: Float){
        galbedexGimbalControlCore.controlYaw(speed)
    }

    fun controlPitch(speed: Float){
        galbedexGimbalControlCore.controlPitch(speed)
    }

    fun gotoYaw(angle:Float){
        galbedexGimbalControlCore.gotoYaw(angle)
    }

    fun gotoPitch(angle:Float){
        galbedexGimbalControlCore.gotoPitch(angle)
    }

    fun gotoRoll(angle:Float){
        galbedexGimbalControlCore.gotoRoll(angle)
    }

    fun setGimbalCalibration(calibration: GimbalCalibration){
        galbedexGimbalControlCore.setGimbalCalibration(calibration)
    }

    fun setRCButtonControlMinSpeed(speed:Float){
        gimbalButtonHandler.setMinSpeed(speed)
    }

    /**
     * Kotlin's toByteArray uses UTF-8 by default, and every command string ends up on this single
     * write path.
     */
    private fun sendCMDData(cmd: String){
        writeData(cmd.toByteArray())
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // BasePayload handles the button first, then the gimbal handler gets the same event and
        // callback.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

}
