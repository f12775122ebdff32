/*
 * Converts a Bandwidth pair to and from the text AT^DSONSSB command. buildQuery asks for the
 * current pair, encode writes the ul value and then the dl value as numbers, and decode parses the
 * reply back, returning UNKNOWN for both fields when it cannot.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.airlink.Bandwidth
import com.galbedex.rcsdk.common.airlink.BandwidthValue
import com.galbedex.rcsdk.log.Logger

class BandwidthCodec : ParamCodec<Bandwidth> {

    override fun decode(bytes: ByteArray): Bandwidth {
        val s = String(bytes)
        Logger.getInstance().log(s)
        if (s.contains("^DSONSSB:", true)) {
            try {
                val replace = s.replace(" ", "")
                    .replace("^DSONSSB:", "")
                    .replace("OK", "")
                    .trim()
                // Example: "^DSONSSB: 1, 2\r\nOK" is stripped down to "1,2", so split[0] is ul and
                // split[1] is dl. A missing second field or a non-numeric field throws and is
                // caught below.
                val split = replace.split(",")
                return Bandwidth(
                    BandwidthValue.find(split[0].toInt()),
                    BandwidthValue.find(split[1].toInt())
                )
            } catch (e: Exception) {
                Logger.getInstance().log("解析^DSONSSB出错 $e")
            }
        }
        return Bandwidth(BandwidthValue.UNKNOWN, BandwidthValue.UNKNOWN)
    }

    override fun encode(t: Bandwidth?): ByteArray {
        // A null value is sent as a default-constructed Bandwidth.
        val bandwidth = t ?: Bandwidth()
        return "AT^DSONSSB=${bandwidth.ul.value},${bandwidth.dl.value}\r\n".toByteArray()
    }

    override fun buildQuery(): ByteArray {
        return "AT^DSONSSB?\r\n".toByteArray()
    }
}
