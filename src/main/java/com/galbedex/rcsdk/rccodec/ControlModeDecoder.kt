/*
 * Builds the 0xA4 query and the 0xA5 set frame for stick mode, and maps the value byte of the
 * reply to a ControlMode.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Queries, sets and decodes the RC's stick mode: one byte, ControlMode.value.
 */
internal class ControlModeDecoder : ParamCodec<ControlMode> {

    /**
     * The mode is the byte after the type and length bytes. A packet too short for it, or an
     * unlisted value, gives UNKNOWN.
     */
    override fun decode(bytes: ByteArray): ControlMode {
        // The header comes first, then the type and length bytes, so the value sits at header + 2.
        val pos = DefaultConfig.packetPrefix.size + 2
        if (bytes.size <= pos) return ControlMode.UNKNOWN
        return ControlMode.find(ByteConverter.byteToInt(bytes[pos]))
    }

    override fun encode(mode: ControlMode?): ByteArray {
        // Null and UNKNOWN produce an empty array rather than a packet, so RcLink fails the set.
        if (mode == null || mode == ControlMode.UNKNOWN) return byteArrayOf()
        // The mode's value goes out as the single payload byte, and toByte keeps its low 8 bits.
        return RcFrame.build(0xA5, byteArrayOf(mode.value.toByte()))
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(0xA4)
    }
}
