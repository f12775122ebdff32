/*
 * Sends binary RC frames and matches replies by the command byte that follows
 * DefaultConfig.packetPrefix. A two-byte status in the reply becomes success or error, and the
 * timeout is shortened to 100.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry

open class RcLink : BaseLink() {
    /**
     * Starts at 0, so before any send only frames with 0 at that index match.
     */
    private var commandByte: Byte = 0

    override val timeout: Long
        get() = 100
    private var receivedData: ByteArray = ByteArray(0)

    override val lastData: ByteArray
        get() = receivedData

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC)

    override fun send(data: ByteArray) {

        try {
            // A frame no longer than the prefix throws here; an error is reported and nothing is
            // dispatched.
            commandByte = data[DefaultConfig.packetPrefix.size]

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
        try {
            // Frames for other commands are ignored. With an n-byte prefix, the status sits at n+2
            // and n+3: "NO" means error, while "OK" or any other pair means success. A frame too
            // short for the copy still replaces lastData before the error is reported.
            if (receiveData[DefaultConfig.packetPrefix.size] == commandByte) {
                receivedData = receiveData

                val dataBytes = ByteArray(2)
                System.arraycopy(
                    receivedData,
                    DefaultConfig.packetPrefix.size + 2,
                    dataBytes,
                    0,
                    2
                )
                if (dataBytes[0] == 'O'.code.toByte() && dataBytes[1] == 'K'.code.toByte()) {
                    notifySuccess()
                } else if (dataBytes[0] == 'N'.code.toByte() && dataBytes[1] == 'O'.code.toByte()) {
                    onError(SkyException(0, "ERROR"))
                } else {
                    notifySuccess()
                }
            }
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }
    }
}
