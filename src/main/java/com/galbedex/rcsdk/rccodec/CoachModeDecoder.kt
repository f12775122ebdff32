/*
 * Builds the 0xA8 query and the 0xA9 set frame for coach mode, and maps the value byte of the
 * reply to a CoachMode.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Queries, sets and decodes the RC's coach (trainer) mode: one byte, CoachMode.value.
 */
internal class CoachModeDecoder : ParamCodec<CoachMode> {

    /**
     * The mode is the byte after the type and length bytes. A packet too short for it, or an
     * unlisted value, gives UNKNOWN.
     */
    override fun decode(bytes: ByteArray): CoachMode {
        // The header comes first, then the type and length bytes, so the value sits at header + 2.
        val pos = DefaultConfig.packetPrefix.size + 2
        if (bytes.size <= pos) return CoachMode.UNKNOWN
        return CoachMode.find(ByteConverter.byteToInt(bytes[pos]))
    }

    override fun encode(mode: CoachMode?): ByteArray {
        // Null and UNKNOWN produce an empty array rather than a packet, so RcLink fails the set.
        if (mode == null || mode == CoachMode.UNKNOWN) return byteArrayOf()
        // The mode's value goes out as the single payload byte, and toByte keeps its low 8 bits.
        return RcFrame.build(0xA9, byteArrayOf(mode.value.toByte()))
    }

    override fun buildQuery(): ByteArray {
        return RcFrame.query(0xA8)
    }
}
