/*
 * Builds a command with no payload whose bytes depend on SdkRegistry.deviceType at the moment
 * buildQuery runs. encode ignores its argument and returns those same bytes, and decode ignores
 * the reply and returns a new EmptyMsg.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.EmptyMsg
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.CommandCodec
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry

/**
 * Builds the device-specific command that carries no payload.
 */
internal class ResetCodec : ParamCodec<EmptyMsg> {

    override fun decode(bytes: ByteArray): EmptyMsg {
        return EmptyMsg()
    }

    override fun encode(t: EmptyMsg?): ByteArray {
        return buildQuery()
    }

    override fun buildQuery(): ByteArray {
        // The command depends on the device type
        var reset = ByteArray(0)
        when (SdkRegistry.deviceType) {
            DeviceType.H12 -> {
                val packet = DefaultConfig.packetPrefix
                // The H12 frame is prefix, 0xEE, length 5, the five bytes of "RESET", then a
                // checksum, for prefix size + 8 bytes in all.
                reset = ByteArray(packet.size + 8)
                var offset = 0
                System.arraycopy(packet, 0, reset, offset, packet.size)
                offset += packet.size
                reset[offset] = 0xEE.toByte()
                offset++
                reset[offset] = 5
                offset++

                val resetWords = "RESET".toByteArray()
                System.arraycopy(resetWords, 0, reset, offset, resetWords.size)
                offset += resetWords.size

                reset[offset] = CodecUtils.xorChecksum(reset)
            }

            DeviceType.H12Pro -> {
                // H12Pro gets a plain text line instead of a prefixed, checksummed frame.
                reset = "AT+WPS\r\n".toByteArray()
            }

            DeviceType.H16 -> {
                reset = CommandCodec.encode("requestPairAir")
            }

            // H30 and every other device type leave reset as the zero-length array.
            DeviceType.H30 -> {}

            else -> {}
        }
        return reset
    }
}
