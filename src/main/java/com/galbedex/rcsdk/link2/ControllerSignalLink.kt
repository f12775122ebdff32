/*
 * Receive-only link that turns onControllerSignalChanged messages from the RC airlink into a
 * signal value stored as lastData, then reports success. send does nothing.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.request.CommandCodec
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.util.SignalMath
import org.json.JSONObject
import kotlin.math.abs

class ControllerSignalLink(isOutputRawString: String) : BaseLink() {
    private var resultData = "0".toByteArray(Charsets.UTF_8)
    /**
     * Only the text "1" enables raw output; any other number or non-numeric text leaves it off.
     */
    private val outputRaw: Boolean = isOutputRawString.toIntOrNull() == 1

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_RC)

    override val lastData: ByteArray
        get() = resultData

    override fun send(data: ByteArray) {
    }

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        // Messages with other commands are ignored. Any exception while decoding or parsing is
        // swallowed, which leaves lastData unchanged and fires no callback.
        try {
            val messagePack = CommandCodec.decode(receiveData)
            if (messagePack.command == "onControllerSignalChanged") {
                if (outputRaw) {
                    resultData = messagePack.arguments[0].toByteArray(Charsets.UTF_8)
                    notifySuccess()
                } else {
                    val jsonObject = JSONObject(messagePack.arguments[0])
                    // toBoolean is true only for "true" (ignoring case), so any other text counts
                    // as disconnected and reports "0".
                    val connect = jsonObject.getString("connect").toBoolean()
                    val rcSignal = jsonObject.getInt("rcSignal")
                    if (connect) {
                        // The sign of rcSignal is dropped before mapping.
                        // Map the signal level into the configured range and report it as a percentage
                        val ratio = SignalMath.normalize(
                            abs(rcSignal),
                            DefaultConfig.h16SignalRangeStart,
                            DefaultConfig.h16SignalRangeEnd,
                            1.0f
                        )
                        // The ratio is inverted and truncated: a ratio of 0.25 gives 75, and 0.333
                        // gives 66.
                        resultData = (100 - ratio * 100).toInt()
                            .toString().toByteArray(Charsets.UTF_8)
                        notifySuccess()
                    } else {
                        resultData = "0".toByteArray(Charsets.UTF_8)
                        notifySuccess()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
