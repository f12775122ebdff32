/*
 * Opens serial ports through jSerialComm and shares each one among the listeners of its path and
 * baud. The baud is part of the key, so the same path at another rate is a separate channel.
 */
package com.galbedex.rcsdk.connection

import com.fazecast.jSerialComm.SerialPort
import java.io.IOException

/**
 * Key of a serial port: its device path and baud rate.
 */
data class RcLinkHandle(val path: String, val baud: Int)

/**
 * Serial ports, through jSerialComm. One port can serve several listeners, e.g. H12Device and a data
 * pipeline on the same device path.
 */
object PipelineStore : ChannelStore<RcLinkHandle>() {
    fun createKey(path: String, baud: Int): RcLinkHandle {
        return RcLinkHandle(path, baud)
    }

    /**
     * Starts opening the port and gives its key; the outcome goes to the listeners added later.
     */
    fun open(path: String, baud: Int): RcLinkHandle? {
        return createKey(path, baud).also { attach(it, null) }
    }

    override fun newChannel(key: RcLinkHandle): Channel = SerialChannel(key)

    /**
     * 8 data bits, 1 stop bit, no parity. Reads wait at most 200 ms, so a close is seen soon.
     */
    private class SerialChannel(private val key: RcLinkHandle) : ReadingChannel() {
        @Volatile
        private var port: SerialPort? = null

        override fun connect() {
            val port = SerialPort.getCommPort(key.path)
            port.setComPortParameters(key.baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
            // In semi-blocking mode a read returns as soon as any byte arrives, or 0 after 200 ms,
            // so the loop can check isConnected.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0)
            if (!port.openPort()) throw IOException("cannot open ${key.path}")
            // port is set only after a successful open, so read and shut see null if opening
            // failed.
            this.port = port
        }

        override fun read(buffer: ByteArray): Int {
            // readBytes gives -1 on an error, which ends the channel the same way a closed stream
            // does.
            return port?.readBytes(buffer, buffer.size) ?: -1
        }

        override fun write(data: ByteArray) {
            port?.writeBytes(data, data.size)
        }

        override fun shut() {
            port?.closePort()
        }
    }
}
