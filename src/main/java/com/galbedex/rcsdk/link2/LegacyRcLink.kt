/*
 * Matches RC replies to the most recent command sent. send records the command byte right after
 * the packet prefix before dispatching. onReceive handles only a reply whose byte at that offset
 * equals the expected code, and reads a two-byte status two bytes further on. Failures are
 * reported through onError, including packets too short to index.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry

/**
 * LegacyRcLink – 按最近发送的命令号匹配应答的 RC 链路
 *
 * H16 走 RC2 通道，其余设备走 RC 通道。
 * 应答载荷为 `O K` 视为成功，`N O` 视为失败，其余同样视为成功。
 */
open class LegacyRcLink : BaseLink() {

    private var lastReceived: ByteArray = ByteArray(0)

    private var lastCommand: Byte = 0

    /**
     * 期望的应答命令号：发送 0xA2 时应答为 0xE2，否则与发送的命令号相同。
     */
    private val expectedCommand: Byte
        get() = if (lastCommand == 0xA2.toByte()) 0xE2.toByte() else lastCommand

    override val linkTypes: Array<LinkType> get() {
        return when (SdkRegistry.deviceType) {
            DeviceType.H16 -> arrayOf(LinkType.RC2)
            else -> arrayOf(LinkType.RC)
        }
    }

    /**
     * 通过 RC 链路发送数据，并记录本次发送的命令号。
     */
    override fun send(data: ByteArray) {
        try {
            // If data is shorter than the prefix plus one byte, this index throws; the error is
            // reported and nothing is dispatched.
            lastCommand = data[DefaultConfig.packetPrefix.size]
            SdkRegistry.transport?.dispatch(linkTypes[0], data)
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        // 仅处理与最近发送命令对应的应答
        try {
            // Example: after sending 0xA2 only a 0xE2 reply is handled, and after 0x31 only 0x31.
            // Other replies are ignored and leave lastReceived unchanged.
            if (receiveData[DefaultConfig.packetPrefix.size] == expectedCommand) {
                lastReceived = receiveData

                val flag = ByteArray(2)
                System.arraycopy(receiveData, DefaultConfig.packetPrefix.size + 2, flag, 0, 2)
                when {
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
