/*
 * Turns JSON status messages read on RC2 into a signal percentage, held as ASCII text in lastData,
 * and then reports success. send is empty because nothing is written on this link.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.util.SignalMath
import org.json.JSONObject
import kotlin.math.abs

class Rc2SignalLink : BaseLink() {

    private var mRcResponse: ByteArray = ByteArray(0)

    init {
        // Reports "0" until the first connected message arrives.
        mRcResponse = "0".toByteArray()
    }

    override val linkTypes: Array<LinkType> get() = arrayOf(LinkType.RC2)

    override fun send(data: ByteArray) {
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        // A malformed or incomplete message is ignored, and the previous value stays.
        try {
            // The whole array is decoded as UTF-8; size is not used.
            val jsonObject = JSONObject(String(receiveData))
            // "connect" is read as a string, and only "true" in any letter case counts as
            // connected.
            val connection = jsonObject.getString("connect").toBoolean()
            val signal = jsonObject.getInt("rcSignal")
            if (connection) {
                val s = abs(signal)
                val rate = SignalMath.normalize(s, DefaultConfig.h20SignalRangeStart, DefaultConfig.h20SignalRangeEnd, 0.5f)
                // Truncated percentage, e.g. rate 0.25 gives 75.
                val remaining = (100 - rate * 100).toInt()
                mRcResponse = remaining.toString().toByteArray()
                notifySuccess()
            } else {
                // A disconnected RC still reports success, with "0" as the value.
                mRcResponse = "0".toByteArray()
                notifySuccess()
            }
        } catch (_: Exception) {
        }
    }

    override val lastData: ByteArray get() = mRcResponse
}
