/*
 * Reads and writes the sixteen channel values of LostSBUSValues through AT+SBUS text commands,
 * carried as a JSON array named Failsafe. encode writes all sixteen channels after "AT+SBUS -s".
 * buildQuery asks with "AT+SBUS -?". decode cuts the JSON object out of the reply and copies the
 * array, element by element, into a fresh LostSBUSValues.
 */
package com.galbedex.rcsdk.command2

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.airlink.LostSBUSValues
import org.json.JSONObject

class LostSbusCodec : ParamCodec<LostSBUSValues> {
    override fun decode(bytes: ByteArray): LostSBUSValues {
        val sbusValues = LostSBUSValues()
        val str = String(bytes).trim()
        if (str.contains("{") && str.contains("}")) {
            // The text from the first "{" to the last "}" is taken, so anything printed around the
            // object is ignored.
            val substring = str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1)
            try {
                val jsonObject = JSONObject(substring)
                if (jsonObject.has("Failsafe")) {
                    // Array element i goes to chan(i+1). If the array has fewer than 16 elements,
                    // getInt throws partway through and the exception is caught. The channels
                    // already read keep their parsed values, and the rest keep their initial
                    // values.
                    jsonObject.getJSONArray("Failsafe").run {
                        sbusValues.chan1 = getInt(0)
                        sbusValues.chan2 = getInt(1)
                        sbusValues.chan3 = getInt(2)
                        sbusValues.chan4 = getInt(3)
                        sbusValues.chan5 = getInt(4)
                        sbusValues.chan6 = getInt(5)
                        sbusValues.chan7 = getInt(6)
                        sbusValues.chan8 = getInt(7)
                        sbusValues.chan9 = getInt(8)
                        sbusValues.chan10 = getInt(9)
                        sbusValues.chan11 = getInt(10)
                        sbusValues.chan12 = getInt(11)
                        sbusValues.chan13 = getInt(12)
                        sbusValues.chan14 = getInt(13)
                        sbusValues.chan15 = getInt(14)
                        sbusValues.chan16 = getInt(15)
                    }
                }
            } catch (e: Exception) {
            }
        }
        return sbusValues
    }

    override fun encode(t: LostSBUSValues?): ByteArray {
        // For a null value only channels 1 to 5 are set here: 1500 for channels 1 to 4 and 1300
        // for channel 5. Channels 6 to 16 keep whatever LostSBUSValues() starts with.
        val sbus = t ?: LostSBUSValues().apply {
            //这是默认值
            chan1 = 1500
            chan2 = 1500
            chan3 = 1500
            chan4 = 1500
            chan5 = 1300
        }
        // The output begins "AT+SBUS -s{\"Failsafe\":[1500, 1500, 1500, 1500, 1300, " and holds 16
        // numbers separated by comma and space, in channel order.
        val json = ("AT+SBUS -s" + "{" + "\"Failsafe\":["
                + sbus.chan1 + ", "
                + sbus.chan2 + ", "
                + sbus.chan3 + ", "
                + sbus.chan4 + ", "
                + sbus.chan5 + ", "
                + sbus.chan6 + ", "
                + sbus.chan7 + ", "
                + sbus.chan8 + ", "
                + sbus.chan9 + ", "
                + sbus.chan10 + ", "
                + sbus.chan11 + ", "
                + sbus.chan12 + ", "
                + sbus.chan13 + ", "
                + sbus.chan14 + ", "
                + sbus.chan15 + ", "
                + sbus.chan16 + "]" + "}" + "\r\n")
        return json.toByteArray()
    }

    override fun buildQuery(): ByteArray {
        return "AT+SBUS -?\r\n".toByteArray()
    }
}
