/*
 * Checks that an RC2 read begins with the header and the 0xA3 type, then parses it with
 * ChannelsDecoder. encode and buildQuery are empty because these frames are only received.
 */
package com.galbedex.rcsdk.rccodec

import com.galbedex.rcsdk.codec.ParamCodec
import com.galbedex.rcsdk.request.DefaultConfig

/**
 * Decodes the channel frames the H16 pushes on RC2, laid out as ChannelsDecoder's reply.
 */
internal class H16ChannelsDecoder : ParamCodec<IntArray> {

    /**
     * RC2 reads arrive whole, without frame decoding, so only a read that starts with a channels
     * frame is decoded. Any other read throws: Rc2Link then reports an error, which listeners never
     * see.
     */
    override fun decode(bytes: ByteArray): IntArray {
        val packet = DefaultConfig.packetPrefix
        // The size check makes sure the type byte and the length byte exist before they are read.
        // A failed check throws IllegalArgumentException.
        require(
            bytes.size > packet.size + 1 &&
                packet.indices.all { bytes[it] == packet[it] } &&
                bytes[packet.size] == ChannelsDecoder.CHANNELS_TYPE
        ) { "not a channels frame" }
        return ChannelsDecoder().decode(bytes)
    }

    override fun encode(channels: IntArray?): ByteArray {
        return byteArrayOf()
    }

    /**
     * Empty: the frames are pushed, so KeyManager does not poll.
     */
    override fun buildQuery(): ByteArray {
        return byteArrayOf()
    }
}
