/*
 * Contract shared by all payloads. A payload is named by its type, index and connect id, holds an
 * optional comm listener and receives connect or disconnect events. Raw bytes come in through
 * onReadData and go out through writeData.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.PayloadIndexType

interface IPayload {
    fun getCommListener(): CommListener?
    fun getPayloadType(): PayloadType
    fun getPayloadIndexType(): PayloadIndexType
    fun setCommListener(commListener: CommListener?)
    fun isConnected(): Boolean
    fun onConnected()
    fun onDisconnect()
    fun onReadData(data: ByteArray)
    fun writeData(data: ByteArray)
    fun getConnectId(): String
}
