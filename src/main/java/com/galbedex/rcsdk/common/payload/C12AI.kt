/*
 * Connects an AI camera payload to the link. A SkyAiCamClient writes its byte commands through
 * this payload, and every incoming buffer goes to that client. Target reports from the client go
 * to whichever SkyAiCamMsgListener is set on this class when each report arrives, so the listener
 * can be set or replaced after construction. Tracking start, stop and target selection go to the
 * client with the caller's callback.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.command.SkyAiCamClient
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.pipeline.Pipeline

class C12AI : BasePayload {

    constructor(
        payloadIndexType: PayloadIndexType,
        pipeline: Pipeline,
        connectId: String
    ) : super(payloadIndexType, pipeline, connectId)

    override fun getPayloadType(): PayloadType{
        return PayloadType.C12AI
    }

    override fun onReadData(data: ByteArray) {
        // Every buffer goes to the client as raw bytes, with no string decoding.
        skyAiCamera.receiveData(data)
    }

    /********************************************** AI 相机 **********************************************/
    private val skyAiCamera = object : SkyAiCamClient() {

        override fun isConnected(): Boolean {
            return this@C12AI.isConnected()
        }

        // The client's commands are already bytes, so they are written without any encoding step.
        override fun writeData(cmd: ByteArray) {
            this@C12AI.writeData(cmd)
        }
    }

    /**
     * Null until set; while it is null, target reports from the client are dropped.
     */
    private var onSkyAiCamMsgListener: SkyAiCamMsgListener? = null

    /**
     * Registered once at construction. The relay reads the field through the getter on every
     * report, so later calls to setOnSkyAiCamMsgListener take effect without registering again.
     */
    init {
        skyAiCamera.setOnSkyAiCamMsgListener(object : SkyAiCamMsgListener {
            override fun onSkyAiCamTarget(
                flag: Int,
                x: Int,
                y: Int,
                gimbalRoll: Int,
                gimbalPitch: Int,
                gimbalYaw: Int
            ) {
                getOnSkyAiCamMsgListener()?.onSkyAiCamTarget(
                    flag, x, y, gimbalRoll, gimbalPitch, gimbalYaw
                )
            }
        })
    }

    fun startTracking(callback: CompletionCallback?) {
        skyAiCamera.startTracking(callback)
    }

    fun stopTracking(callback: CompletionCallback?) {
        skyAiCamera.stopTracking(callback)
    }

    fun getOnSkyAiCamMsgListener(): SkyAiCamMsgListener? {
        return onSkyAiCamMsgListener
    }

    fun setOnSkyAiCamMsgListener(onSkyAiCamMsgListener: SkyAiCamMsgListener?) {
        this.onSkyAiCamMsgListener = onSkyAiCamMsgListener
    }

    fun setTarget(
        x1: Int, y1: Int, x2: Int, y2: Int,
        callBack: CompletionCallback?
    ) {
        // The corner points x1,y1 and x2,y2 are passed on as given; this method checks neither
        // their order nor their range.
        skyAiCamera.setTarget(x1, y1, x2, y2, callBack)
    }
}
