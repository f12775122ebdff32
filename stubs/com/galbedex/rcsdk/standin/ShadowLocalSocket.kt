/*
 * Every LocalSocket gets datagram behaviour here, whatever type it was made with, and names live
 * in one map inside this JVM. The platform's LocalSocket() is a stream socket by default and binds
 * names in the kernel's namespace, where other processes can reach them.
 */
package com.galbedex.rcsdk.standin

import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Stand-in for Android's datagram local sockets (a Robolectric shadow of android.net.LocalSocket,
 * whose native socket Robolectric cannot create). Sockets of one process reach each other by name:
 * bind takes a free name, connect needs a bound one, each write is one datagram to the connected
 * socket and each read takes one datagram (cut to the buffer), blocking until one comes. close
 * frees the name and makes a blocked read throw. Tests register it with @Config(shadows = ...).
 */
@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private val datagrams = LinkedBlockingQueue<ByteArray>()
    private var name: String? = null
    private var peer: String? = null

    @Volatile
    private var closed = false

    @Implementation
    protected fun bind(bindpoint: LocalSocketAddress) {
        if (closed || name != null) throw IOException("socket closed or bound already")
        if (bound.putIfAbsent(bindpoint.name, this) != null) throw IOException("Address already in use")
        name = bindpoint.name
    }

    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) {
        if (!bound.containsKey(endpoint.name)) throw IOException("Connection refused")
        peer = endpoint.name
    }

    @Implementation
    protected fun getInputStream(): InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (name == null) throw IOException("socket not bound")
            val datagram = datagrams.take()
            if (closed) throw IOException("socket closed")
            val count = minOf(len, datagram.size)
            System.arraycopy(datagram, 0, b, off, count)
            return count
        }
    }

    @Implementation
    protected fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed) throw IOException("socket closed")
            val target = peer?.let { bound[it] } ?: throw IOException("Connection refused")
            target.datagrams.add(b.copyOfRange(off, off + len))
        }
    }

    @Implementation
    protected fun close() {
        if (closed) return
        closed = true
        name?.let { bound.remove(it, this) }
        // Wakes a blocked read.
        datagrams.add(ByteArray(0))
    }

    companion object {
        /** The sockets bound in this process, by name. */
        private val bound = ConcurrentHashMap<String, ShadowLocalSocket>()
    }
}
