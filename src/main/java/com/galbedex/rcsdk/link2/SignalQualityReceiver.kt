/*
 * Turns signal reports arriving on a link into a single signal value, stored as decimal ASCII
 * bytes in signalBytes and exposed through lastData. SdkRegistry.deviceType picks both the links
 * to listen on and the report format. H20 and H30 send raw JSON, H16 sends a decoded command whose
 * first argument is JSON, and other devices send text holding a SYS_INFO JSON block. Each report
 * that gets through parsing replaces the value and calls notifySuccess. send ignores outgoing
 * data, and any parse exception is swallowed, so the previous value stays.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.request.CommandCodec
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry
import com.galbedex.rcsdk.util.SignalMath
import org.json.JSONObject

/**
 * @description 获取信号强度
 */
class SignalQualityReceiver : BaseLink() {
    /**
     * Starts as "0" and is replaced whole on each report; "0" also marks a disconnected link.
     */
    @JvmField
    var signalBytes = "0".toByteArray()

    override fun send(data: ByteArray) {}

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        // The trimmed text is used only by the default branch; the JSON branches parse the
        // untrimmed bytes.
        val message = String(receiveData).trim()
        try {
            when (SdkRegistry.deviceType) {
                DeviceType.H20,
                DeviceType.H30 -> {
                    val obj = JSONObject(String(receiveData))
                    val isConnect = obj.getString("connect").toBoolean()
                    val rcSignal = obj.getInt("rcSignal")
                    if (isConnect) {
                        val value = SignalMath.normalize(
                            Math.abs(rcSignal),
                            DefaultConfig.h20SignalRangeStart,
                            DefaultConfig.h20SignalRangeEnd,
                            0.5f,
                        )
                        // Maps the normalized value to a percentage by inverting it: a value of
                        // 0.25 gives 75.
                        val signal = (100.0 - value * 100.0).toInt()
                        signalBytes = signal.toString().toByteArray()
                    } else {
                        signalBytes = "0".toByteArray()
                    }
                    notifySuccess()
                }

                DeviceType.H16 -> {
                    val cmd = CommandCodec.decode(receiveData)
                    // Other H16 commands are ignored, without updating the value or calling
                    // notifySuccess.
                    if (cmd.command == "onControllerSignalChanged") {
                        val obj = JSONObject(cmd.arguments[0])
                        val isConnect = obj.getString("connect").toBoolean()
                        val rcSignal = obj.getInt("rcSignal")
                        if (isConnect) {
                            // Same conversion as H20/H30, but with the H16 range and 1f as the
                            // last argument.
                            val value = SignalMath.normalize(
                                Math.abs(rcSignal),
                                DefaultConfig.h16SignalRangeStart,
                                DefaultConfig.h16SignalRangeEnd,
                                1f,
                            )
                            val signal = (100.0 - value * 100.0).toInt()
                            signalBytes = signal.toString().toByteArray()
                        } else {
                            signalBytes = "0".toByteArray()
                        }
                        notifySuccess()
                    }
                }

                else -> {
                    if (message.contains("{") && message.contains("}")) {
                        // Keeps only the text from the first "{" to the last "}", dropping
                        // anything around the JSON.
                        val newMsg = message.substring(
                            message.indexOf("{"),
                            message.lastIndexOf("}") + 1
                        )
                        val json = JSONObject(newMsg)
                        if (json.has("SYS_INFO")) {
                            val sysInfoObj = json.getJSONObject("SYS_INFO")
                            if (sysInfoObj.has("CONNECT")) {
                                val connect = sysInfoObj.getBoolean("CONNECT")
                                if (connect) {
                                    val rssi = sysInfoObj.getInt("RSSI")//信号强度
                                    val snr_a = sysInfoObj.getInt("SNR_A")//信号质量
                                    val snr_b = sysInfoObj.getInt("SNR_B")//信号质量
                                    val noise = sysInfoObj.getInt("NOISE")//干扰
                                    // Uses integer arithmetic. For example, SNR 20 and 25 give
                                    // 45/2 = 22, times 3 = 66. RSSI −60 adds 12 and noise −90
                                    // subtracts 18, for 60.
                                    var value = (snr_a + snr_b) / 2 * 3 - rssi / 5 + noise / 5
                                    if (value > 100) {
                                        value = 100
                                    }
                                    // Anything under 20 becomes 10, so connected values are 10 or
                                    // 20 through 100.
                                    if (value < 20) value = 10
                                    signalBytes = value.toString().toByteArray()
                                } else {
                                    signalBytes = "0".toByteArray()
                                }
                                // Reports without a CONNECT field never notify.
                                notifySuccess()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    override val lastData: ByteArray get() {
        return signalBytes
    }

    override val linkTypes: Array<LinkType> get() {
        // H20 listens on AIRLINK_SKY, H30 on RC2, and H16 and every other device on AIRLINK_RC.
        return when (SdkRegistry.deviceType) {
            DeviceType.H20 -> arrayOf(LinkType.AIRLINK_SKY)
            DeviceType.H30 -> arrayOf(LinkType.RC2)
            DeviceType.H16 -> arrayOf(LinkType.AIRLINK_RC)
            else -> arrayOf(LinkType.AIRLINK_RC)
        }
    }
}
