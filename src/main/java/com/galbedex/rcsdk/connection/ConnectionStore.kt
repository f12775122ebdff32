/*
 * Binds one UDP socket per key and exchanges datagrams with the key's remote. createKey filters by
 * IP only by default, so replies from any port of the remote host are accepted. The socket is
 * created unbound so that address reuse can be set before bind.
 */
package com.galbedex.rcsdk.connection

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Key of a UDP channel: the local port, the remote address, and whether datagrams from another
 * IP (filterIp) or another port (filterPort) than the remote are dropped.
 */
data class UDPKey(
    val bindPort: Int,
    val ip: String,
    val port: Int,
    val filterIp: Boolean,
    val filterPort: Boolean
)

/**
 * UDP channels. Connected means the local port is bound.
 */
object ConnectionStore : ChannelStore<UDPKey>() {
    fun createKey(
        bindPort: Int,
        ip: String,
        port: Int,
        filterIp: Boolean = true,
        filterPort: Boolean = false
    ): UDPKey {
        return UDPKey(bindPort, ip, port, filterIp, filterPort)
    }

    override fun newChannel(key: UDPKey): Channel = UdpChannel(key)

    /**
     * The port is bound with address reuse, so a device stand-in on another loopback address can
     * share it.
     */
    private class UdpChannel(private val key: UDPKey) : ReadingChannel() {
        @Volatile
        private var socket: DatagramSocket? = null
        private var remote: InetAddress? = null

        override fun connect() {
            // The remote is resolved once, before binding; an unknown host makes connect throw,
            // and the channel fails.
            remote = InetAddress.getByName(key.ip)
            val socket = DatagramSocket(null)
            this.socket = socket
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(key.bindPort))
        }

        override fun read(buffer: ByteArray): Int {
            val socket = socket ?: return -1
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // A dropped datagram returns 0, so the read loop keeps going instead of ending.
            if (key.filterIp && packet.address != remote) return 0
            if (key.filterPort && packet.port != key.port) return 0
            // DatagramSocket cuts a datagram longer than the 64 KiB buffer to the buffer's size.
            return packet.length
        }

        override fun write(data: ByteArray) {
            socket?.send(DatagramPacket(data, data.size, remote, key.port))
        }

        override fun shut() {
            socket?.close()
        }
    }
}
