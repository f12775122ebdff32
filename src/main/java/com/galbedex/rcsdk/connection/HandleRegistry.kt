/*
 * Opens Android local sockets through LocalSocketComm and turns its callbacks into Channel events.
 * open attaches with no listener, so the socket starts opening before anyone listens. Listeners
 * added later with the handle get onConnectSuccess at once if the socket is already connected.
 */
package com.galbedex.rcsdk.connection

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.socket.LocalSocketComm
import kotlin.concurrent.thread

/**
 * Key of a local socket: the name bound for receiving (app) and the name sent to (endpoint).
 */
data class ChannelHandle(val app: String, val endpoint: String)

/**
 * Android local sockets, through LocalSocketComm. The same names give the same handle and one
 * socket.
 */
object HandleRegistry : ChannelStore<ChannelHandle?>() {
    /**
     * Starts opening the socket unless it is open already, and gives its handle.
     */
    fun open(app: String, endpoint: String): ChannelHandle? {
        // ChannelHandle is a data class, so equal names map to the same channel entry.
        return ChannelHandle(app, endpoint).also { attach(it, null) }
    }

    override fun newChannel(key: ChannelHandle): Channel = LocalChannel(key)

    /**
     * LocalSocketComm reads and writes on its own threads; its events are passed on.
     */
    private class LocalChannel(private val key: ChannelHandle) : Channel(), CommListener {
        private val comm = LocalSocketComm()

        override fun start() {
            // The listener is set before connect is called, so no early callback is missed.
            comm.setListener(this)
            // connect is called off the caller's thread; its results come back through this
            // object's callbacks.
            thread(name = "LocalChannel", isDaemon = true) {
                comm.connect(arrayOf(key.app, key.endpoint))
            }
        }

        override fun write(data: ByteArray) {
            comm.sendData(null, data)
        }

        override fun shut() {
            comm.disconnect()
        }

        override fun onConnectSuccess() {
            connected()
        }

        override fun onConnectFail(exception: SkyException) {
            failed(exception)
        }

        override fun onDisconnect() {
            ended()
        }

        override fun onReadData(data: ByteArray) {
            received(data)
        }
    }
}
