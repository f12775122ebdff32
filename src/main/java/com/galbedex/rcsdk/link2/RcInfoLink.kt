/*
 * Writes command frames unchanged to the RC link through the transport. It settles the pending
 * request from the two status bytes of 0xA0 and 0xA1 replies and keeps the last such reply for
 * lastData. Every exception, whether from sending or from parsing, is reported through onError.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry

/**
 * RcInfoLink – 传统 RC 链路
 *
 * 响应：仅关注 `cmdType == 0xA0 || cmdType == 0xA1`，
 *     载荷为 `O K` 视为成功，`N O` 视为失败，其余同样视为成功。
 */
class RcInfoLink : BaseLink() {

    private var lastReceived: ByteArray = ByteArray(0)

    /**
     * Unlike LegacyRcLink, the last sent command is not tracked.
     */
    override val linkTypes: Array<LinkType> get() = arrayOf(LinkType.RC)

    override fun send(data: ByteArray) {
        try {
            // With no transport, nothing is sent and no error is raised.
            SdkRegistry.transport?.dispatch(linkTypes[0], data)
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            // Read at a fixed offset from the header. size is ignored, and a frame no longer than
            // the header throws into the catch.
            val cmdType = receiveData[DefaultConfig.packetPrefix.size]
            // Only 0xA0 and 0xA1 replies are handled. Anything else leaves lastReceived unchanged.
            if (cmdType == 0xA0.toByte() || cmdType == 0xA1.toByte()) {
                // Stored before the status check, so a NO reply is still available as lastData.
                lastReceived = receiveData
                val flag = ByteArray(2)
                // A frame shorter than header + 4 throws and ends in onError.
                System.arraycopy(receiveData, DefaultConfig.packetPrefix.size + 2, flag, 0, 2)
                when {
                    // Any status other than NO counts as success.
                    flag[0] == 'O'.code.toByte() && flag[1] == 'K'.code.toByte() -> notifySuccess()
                    flag[0] == 'N'.code.toByte() && flag[1] == 'O'.code.toByte() -> onError(SkyException(0, "ERROR"))
                    else -> notifySuccess()
                }
            }
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }
    }

    override val lastData: ByteArray get() = lastReceived
}
