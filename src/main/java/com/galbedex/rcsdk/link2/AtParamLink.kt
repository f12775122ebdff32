/*
 * Sends AT parameter commands on the sky airlink and matches text replies to the last command
 * sent. send classifies the command as a query or a set and records the expected reply prefix.
 * onReceive uses both to accept a reply and store it as lastData.
 */
package com.galbedex.rcsdk.link2

import android.text.TextUtils
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.SdkRegistry
import com.galbedex.rcsdk.log.Logger

open class AtParamLink : BaseLink() {

    private var receivedData: ByteArray?=null
    private var operation: AtOperation = AtOperation.SET
    private var expectedPrefix=""
    open override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)
    override val lastData: ByteArray
        get() = receivedData?:ByteArray(0)

    override fun send(data: ByteArray) {
        try {
            val cmd = String(data, Charsets.UTF_8).trim()
            // A query such as "AT^FREQ?" becomes GET with expected prefix "^FREQ". Anything else,
            // such as "AT^FREQ=2400", is a SET.
            if (cmd.startsWith("AT^", true) && cmd.endsWith("?")) {
                operation = AtOperation.GET
                expectedPrefix =
                    cmd.replace("AT", "", true).replace("?", "").replace("\r\n", "")
            } else {
                operation = AtOperation.SET
                expectedPrefix = cmd.split("=")[0].replace("AT", "", true)
            }

            SdkRegistry.transport?.dispatch(linkTypes[0], data)
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }
    }

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        val reply = receiveData.toString(Charsets.UTF_8).trim()
        Logger.getInstance().log(reply)
        // Blank frames are ignored. In SET mode, OK is tested before ERR, and a reply matching
        // neither leaves the command pending.
        if(TextUtils.isEmpty(reply)){
            return
        }
        if (operation == AtOperation.SET) {
            if (reply.contains("OK", true)) {
                receivedData = receiveData
                notifySuccess()
            } else if (reply.contains("ERR", true)) {
                onError(SkyException(0, "ERROR"))
            }
        } else if (reply.startsWith(expectedPrefix, true)) {
            receivedData = receiveData
            notifySuccess()
        }
    }

    enum class AtOperation { SET, GET }
}
