/*
 * Routes pairing traffic by the device type read from SdkRegistry on each call. For H30 and H20,
 * send starts an exchange on a helper that is created on first use and then reused, and onReceive
 * forwards replies to that helper. For H12, H12Pro and H16, data goes straight to the transport
 * and replies are parsed here into notifySuccess or onError. Exceptions escaping parsing become
 * onError with their text.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.CommandCodec
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry
import org.json.JSONObject

/**
 * 链路分发总枢：根据当前设备型号处理配对的发送与接收。
 *
 * - H30 → [H30KeyManager]（密钥握手）
 * - H20 → [AirlinkHandler]
 * - H12、H12Pro、H16 → 在本类内直接解析
 */
class LinkRouter : BaseLink() {

    /**
     * Both helpers stay null until the first send for their device, so replies arriving before
     * that are dropped.
     */
    private var keyManager: H30KeyManager? = null
    private var airlinkHandler: AirlinkHandler? = null

    override val linkTypes: Array<LinkType> get() {
        return when (SdkRegistry.deviceType) {
            DeviceType.H12     -> arrayOf(LinkType.RC)
            DeviceType.H16     -> arrayOf(LinkType.AIRLINK_RC)
            DeviceType.H12Pro  -> arrayOf(LinkType.AIRLINK_RC)
            // Only H30 lists two channels. The plain send path and msgRequest use the first entry.
            DeviceType.H30     -> arrayOf(LinkType.AIRLINK_RC, LinkType.AIRLINK_SKY)
            DeviceType.H20     -> arrayOf(LinkType.AIRLINK_RC)
            else               -> arrayOf(LinkType.RC)
        }
    }

    override val timeout: Long get() = when (SdkRegistry.deviceType) {
        DeviceType.H30 -> H30KeyManager.TIMEOUT_MS
        DeviceType.H20 -> 61_000L
        else           -> 8_000L
    }

    override fun send(data: ByteArray) {
        when (SdkRegistry.deviceType) {
            DeviceType.H30 -> {
                if (keyManager == null) {
                    keyManager = H30KeyManager(this)
                }
                // For H30 and H20 the data argument is not used; each send restarts the helper's
                // exchange.
                keyManager!!.startHandshake()
            }
            DeviceType.H20 -> {
                if (airlinkHandler == null) {
                    airlinkHandler = AirlinkHandler(this)
                }
                airlinkHandler!!.start()
            }
            else -> {
                // With no transport registered nothing is sent and no error is raised.
                SdkRegistry.transport?.dispatch(linkTypes[0], data)
            }
        }
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            when (SdkRegistry.deviceType) {
                DeviceType.H12 -> {
                    val cmdType = receiveData[DefaultConfig.packetPrefix.size]
                    // H12 replies are recognised by 0xEE right after the prefix, and the next byte
                    // selects the action. 0x08 answers with msgRequest, and 0x02 carries a
                    // two-byte status at prefix+2; a status other than OK or NO produces no
                    // callback.
                    if (cmdType == 0xEE.toByte()) {
                        val cmd = receiveData[DefaultConfig.packetPrefix.size + 1]
                        when (cmd) {
                            0x08.toByte() -> msgRequest()
                            0x02.toByte() -> {
                                val flag = ByteArray(2)
                                System.arraycopy(receiveData, DefaultConfig.packetPrefix.size + 2, flag, 0, 2)
                                when {
                                    flag[0] == 'O'.code.toByte() && flag[1] == 'K'.code.toByte() -> notifySuccess()
                                    flag[0] == 'N'.code.toByte() && flag[1] == 'O'.code.toByte() -> onError(SkyException(0, "ERROR"))
                                }
                            }
                        }
                    }
                }

                DeviceType.H12Pro -> {
                    val json = String(receiveData).trim()
                    // Text outside the outermost braces is dropped. JSON that still fails to parse
                    // reaches the outer catch. Only SYS_INFO.CONNECT == true reports success.
                    if (json.contains("{") && json.contains("}")) {
                        val sub = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1)
                        val o = JSONObject(sub)
                        if (o.has("SYS_INFO")) {
                            val info = o.getJSONObject("SYS_INFO")
                            if (info.has("CONNECT") && info.getBoolean("CONNECT")) {
                                notifySuccess()
                            }
                        }
                    }
                }

                DeviceType.H16 -> {
                    // This catch turns decode failures and a missing or non-numeric first argument
                    // into ERROR; other commands are ignored. Example: "1" succeeds, "0" fails.
                    try {
                        val cmd = CommandCodec.decode(receiveData)
                        if (cmd.command == "requestPairAir") {
                            if (cmd.arguments[0].toInt() == 1) {
                                notifySuccess()
                            } else {
                                onError(SkyException(0, "ERROR"))
                            }
                        }
                    } catch (e: Exception) {
                        onError(SkyException(0, "ERROR"))
                    }
                }

                DeviceType.H30 -> {
                    keyManager?.onReceive(linkType, receiveData, size)
                }

                DeviceType.H20 -> {
                    // H20 AirLink 管理器内部处理
                    airlinkHandler?.onReceive(linkType, receiveData, size)
                }

                else -> { }
            }
        } catch (e: Exception) {
            // Exceptions thrown inside H30KeyManager or AirlinkHandler parsing end up here.
            onError(SkyException(0, e.toString()))
        }
    }

    /** H12 收到 0x08 命令后回发固定码 */
    private fun msgRequest() {
        // For a prefix of n bytes the packet is n + 8 bytes: prefix, 0xEE, 0x05, five code bytes,
        // then one checksum byte.
        val code = "ABCDE".toByteArray()
        val result = ByteArray(DefaultConfig.packetPrefix.size + 2 + 1 + code.size)
        System.arraycopy(DefaultConfig.packetPrefix, 0, result, 0, DefaultConfig.packetPrefix.size)
        var index = DefaultConfig.packetPrefix.size
        result[index++] = 0xEE.toByte()
        result[index++] = 0x05.toByte()
        System.arraycopy(code, 0, result, index, code.size)
        // The checksum is computed over the whole buffer while its last slot is still zero, then
        // written into that slot.
        result[index + code.size] = CodecUtils.xorChecksum(result)
        SdkRegistry.transport?.dispatch(linkTypes[0], result)
    }

    override val lastData: ByteArray get() {
        // No reply data is kept here, so this is always empty.
        return ByteArray(0)
    }
}
