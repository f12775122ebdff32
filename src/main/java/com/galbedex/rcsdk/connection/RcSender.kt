/*
 * Opens TCP client channels per ip, port and ping. Two keys that differ only in ping open two
 * separate sockets to the same server.
 */
package com.galbedex.rcsdk.connection

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Key of a TCP channel. ping is part of the key only.
 */
data class RcPort(val ip: String, val port: Int, val ping: Boolean = false)

/**
 * TCP client channels.
 */
object RcSender : ChannelStore<RcPort>() {
    fun createKey(ip: String, port: Int, ping: Boolean = false): RcPort {
        return RcPort(ip, port, ping)
    }

    override fun newChannel(key: RcPort): Channel = TcpChannel(key)

    /**
     * Connecting gives up after 3 s; the server closing the stream ends the channel.
     */
    private class TcpChannel(private val key: RcPort) : ReadingChannel() {
        // Each channel owns one Socket and never reconnects it; an ended channel is replaced by a
        // new one.
        private val socket = Socket()

        override fun connect() {
            socket.connect(InetSocketAddress(key.ip, key.port), 3000)
            // Nagle's algorithm is off, so small frames go out at once.
            socket.tcpNoDelay = true
        }

        override fun read(buffer: ByteArray): Int {
            return socket.getInputStream().read(buffer)
        }

        override fun write(data: ByteArray) {
            socket.getOutputStream().write(data)
        }

        override fun shut() {
            socket.close()
        }
    }
}
