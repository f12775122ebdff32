/*
 * Wraps a Pipeline as a payload. Writes and the connection state go straight to the pipeline, and
 * each pipeline event is fanned out to an overridable hook and then to the user's listener.
 * Subclasses supply getPayloadType and onReadData and, for button support, override
 * onHandleButton.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.ButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline

/**
 * A payload on one pipeline. The pipeline's events reach the payload's hooks first (onConnected,
 * onDisconnect, onReadData) and then the user's CommListener.
 */
abstract class BasePayload(
    private val indexType: PayloadIndexType,
    private val pipeline: Pipeline,
    private val id: String
) : IPayload, ButtonHandler {
    /**
     * Volatile, so a listener set from the app is seen by the pipeline's event callbacks without
     * locking.
     */
    @Volatile
    private var commListener: CommListener? = null

    init {
        // Only stores the listener: the pipeline reports nothing before it is opened, so no hook
        // runs before a subclass has built its fields.
        pipeline.setOnCommListener(object : CommListener {
            override fun onConnectFail(exception: SkyException?) {
                commListener?.onConnectFail(exception)
            }

            override fun onConnectSuccess() {
                // The payload hook runs first, so the payload has updated its state before the
                // user hears of the connection.
                onConnected()
                commListener?.onConnectSuccess()
            }

            override fun onDisconnect() {
                // Qualified because the anonymous listener's own onDisconnect would otherwise be
                // called, recursing forever.
                this@BasePayload.onDisconnect()
                commListener?.onDisconnect()
            }

            override fun onReadData(data: ByteArray?) {
                // A null chunk reaches neither the payload nor the user.
                data ?: return
                this@BasePayload.onReadData(data)
                commListener?.onReadData(data)
            }
        })
    }

    override fun getCommListener(): CommListener? = commListener

    override fun setCommListener(commListener: CommListener?) {
        this.commListener = commListener
    }

    override fun getPayloadIndexType(): PayloadIndexType = indexType

    override fun getConnectId(): String = id

    /**
     * Connection state lives only in the pipeline; the payload keeps no copy of it.
     */
    override fun isConnected(): Boolean = pipeline.isConnected

    override fun writeData(data: ByteArray) {
        // Goes straight to the pipeline, with no isConnected check here.
        pipeline.writeData(data)
    }

    /**
     * Empty hooks, so subclasses override only the events they need.
     */
    override fun onConnected() {
    }

    override fun onDisconnect() {
    }

    /**
     * Nothing of its own; subclasses pass the action on to their button handlers.
     */
    override fun onHandleButton(
        action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
    ) {
    }
}
