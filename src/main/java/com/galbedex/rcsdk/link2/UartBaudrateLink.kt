/*
 * Sends CommandCodec-encoded baud rate requests on the sky airlink. send remembers the command
 * name, and onReceive reacts only to a reply carrying that same name.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.CommandCodec
import com.galbedex.rcsdk.request.SdkRegistry

class UartBaudrateLink : BaseLink() {
    private var expectedCommand = ""
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)
    private var receivedData: ByteArray = ByteArray(0)
    override val lastData: ByteArray
        get() = receivedData

    override fun send(data: ByteArray) {
        val messagePack = CommandCodec.decode(data)
        expectedCommand = messagePack.command
        SdkRegistry.transport?.dispatch(linkTypes[0], data)
    }

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        try {
            val messagePack = CommandCodec.decode(receiveData)
            if (messagePack.command == expectedCommand) {
                // A get stores the first argument's text as lastData. For a set, a reply of 1
                // stores [1] and succeeds, while any other integer stores [0] and fails. A matched
                // reply with any other command name is ignored.
                if (expectedCommand == "getUartBaudrate") {
                    receivedData = messagePack.arguments[0].toByteArray(Charsets.UTF_8)
                    notifySuccess()
                } else if (expectedCommand == "setUartBaudrate") {
                    if (messagePack.arguments[0].toInt() == 1) {
                        receivedData = byteArrayOf(1)
                        notifySuccess()
                    } else {
                        receivedData = byteArrayOf(0)
                        onError(SkyException(0, "ERROR"))
                    }
                }
            }
        } catch (e: Exception) {
            // A non-integer set argument or a missing argument ends here, with an empty message if
            // the exception carries none.
            onError(SkyException(0, (e.message ?: "")))
        }
    }
}
