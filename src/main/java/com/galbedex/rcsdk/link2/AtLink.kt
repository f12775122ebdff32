/*
 * Sends AT text commands over the sky or RC airlink and turns the text replies into success or
 * error callbacks. send picks a reply mode from the outgoing command before dispatching it.
 * onReceive then uses that mode to decide whether a plain OK/ERROR line or a JSON object with a
 * given key completes the command. On the sky side, a SYS_INFO reply with CONNECT false that
 * reaches the final check is reported as a disconnect error.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.SdkRegistry
import org.json.JSONObject

/**
 * The constructor argument must parse as an integer: "1" selects the sky airlink, any other number
 * selects the RC airlink, and non-numeric text makes toInt throw.
 */
class AtLink(isSkyAirLinkString: String) : BaseLink() {
    private var receivedData: ByteArray = ByteArray(0)
    private var skyAirLink: Boolean = true

    /**
     * Set by each send and read for every reply that arrives until the next send.
     */
    private var mode: AtMode = AtMode.COMMON

    enum class AtMode {
        COMMON,
        AT_INFO,
        AT_UART,
        AT_SBUS,
    }

    override val lastData: ByteArray
        get() = receivedData

    init {
        val isSkyAirLink = isSkyAirLinkString.toInt()
        skyAirLink = isSkyAirLink == 1
    }

    override val linkTypes: Array<LinkType>
        get() =
            if (skyAirLink) {
                arrayOf(LinkType.AIRLINK_SKY)
            } else {
                arrayOf(LinkType.AIRLINK_RC)
            }

    override fun send(data: ByteArray) {
        val message =
            data.toString(Charsets.UTF_8).trim()

        // The AT keyword is matched ignoring case, but the "-?" suffix must appear literally.
        // AT+INFO is tested first, so it wins when several match. For example, "AT+UART -?" gives
        // AT_UART, while "AT+UART=115200" falls back to COMMON.
        mode =
            if (message.contains("AT+INFO", true)) {
                AtMode.AT_INFO
            } else if (message.contains("AT+UART", true) && message.contains("-?")) {
                AtMode.AT_UART
            } else if (message.contains("AT+SBUS", true) && message.contains("-?")) {
                AtMode.AT_SBUS
            } else {
                AtMode.COMMON
            }
        // Nothing is dispatched while no transport is registered.
        SdkRegistry.transport?.dispatch(linkTypes[0], data)
    }

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        try {
            receivedData = receiveData
            val message = receivedData.toString(Charsets.UTF_8).trim()
            if (mode == AtMode.COMMON) {
                if (message.contains("AT+OK", true)) {
                    notifySuccess()
                    return
                } else if (message.contains("AT+ERROR", true)) {
                    onError(SkyException(0, "ERROR"))
                    return
                }
            } else {
                // In the JSON modes, a frame without both braces is dropped here and never reaches
                // the disconnect check.
                if (!message.contains("{") || !message.contains("}")) {
                    return
                }
                // Keeps the text from the first "{" to the last "}", so x{"SYS_INFO":{}}y becomes
                // {"SYS_INFO":{}}. Invalid JSON here throws and ends up in onError.
                val s = message.substring(message.indexOf("{"), message.lastIndexOf("}") + 1)
                val jsonObject = JSONObject(s)


                when (mode) {
                    AtMode.AT_UART -> {
                        if (jsonObject.has("BAUDRATE")) {
                            notifySuccess()
                            return
                        }
                    }

                    AtMode.AT_INFO -> {
                        if (jsonObject.has("SYS_INFO")) {
                            notifySuccess()
                            return
                        }
                    }

                    AtMode.AT_SBUS -> {
                        if (jsonObject.has("Failsafe")) {
                            notifySuccess()
                            return
                        }
                    }

                    else -> {}
                }

            }
            // Reached by COMMON frames without OK or ERROR, and by JSON frames that lack their
            // mode's key.
            if (skyAirLink) {
                if (message.contains("{") && message.contains("}")) {
                    val s =
                        message.substring(message.indexOf("{"), message.lastIndexOf("}") + 1)
                    val jsonObject = JSONObject(s)

                    if (jsonObject.has("SYS_INFO")) {
                        val sysInfo = jsonObject.getJSONObject("SYS_INFO")
                        if (sysInfo.has("CONNECT")) {
                            val connect = sysInfo.getBoolean("CONNECT")
                            if (!connect) {
                                onError(DisconnectException())
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }
    }
}
