/*
 * Stands in for a payload device's network and serial ports: each link carries the bytes between
 * the SDK's pipeline and a PayloadDevice, on this machine.
 */
package com.galbedex.standin

import com.fazecast.jSerialComm.SerialPort
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * A TCP server on [host] and a free port; each client gets its own byte stream.
 */
class TcpDeviceLink(device: PayloadDevice, host: String = "127.0.0.1") : Closeable {
    private val server = ServerSocket(0, 4, InetAddress.getByName(host))
    private val clients = mutableListOf<Socket>()
    val port get() = server.localPort

    init {
        thread(isDaemon = true, name = "tcp-device") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                synchronized(clients) { clients += client }
                thread(isDaemon = true, name = "tcp-device-client") {
                    val stream = device.stream()
                    val buffer = ByteArray(4096)
                    runCatching {
                        while (true) {
                            val count = client.getInputStream().read(buffer)
                            if (count < 0) break
                            stream(buffer.copyOf(count)).forEach { client.getOutputStream().write(it) }
                        }
                    }
                    client.close()
                }
            }
        }
    }

    override fun close() {
        server.close()
        synchronized(clients) { clients.forEach { it.close() } }
    }
}

/**
 * A UDP socket on [host] and a free port; replies go to the sender of the request, from [host].
 */
class UdpDeviceLink(device: PayloadDevice, host: String = "127.0.0.1") : Closeable {
    private val socket = DatagramSocket(InetSocketAddress(host, 0))
    val port get() = socket.localPort

    init {
        thread(isDaemon = true, name = "udp-device") {
            val stream = device.stream()
            val packet = DatagramPacket(ByteArray(4096), 4096)
            runCatching {
                while (true) {
                    packet.length = 4096
                    socket.receive(packet)
                    val sender = packet.socketAddress
                    stream(packet.data.copyOf(packet.length)).forEach {
                        socket.send(DatagramPacket(it, it.size, sender))
                    }
                }
            }
        }
    }

    override fun close() = socket.close()
}

/**
 * A pseudo-terminal made with socat: [path] is the end the SDK opens, the device holds the other.
 */
class SerialDeviceLink(device: PayloadDevice, val path: String) : Closeable {
    private val socat = ProcessBuilder(
        "socat", "pty,raw,echo=0,link=$path", "pty,raw,echo=0,link=$path.device"
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    private val port: SerialPort

    @Volatile
    private var open = true

    init {
        val deadline = System.currentTimeMillis() + 5000
        val ends = listOf(File(path), File("$path.device"))
        while (!ends.all { it.exists() } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        port = SerialPort.getCommPort("$path.device")
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0)
        check(port.openPort()) { "cannot open $path.device" }
        thread(isDaemon = true, name = "serial-device") {
            val stream = device.stream()
            val buffer = ByteArray(4096)
            while (open) {
                val count = port.readBytes(buffer, buffer.size)
                if (count < 0) break
                if (count > 0) stream(buffer.copyOf(count)).forEach { port.writeBytes(it, it.size) }
            }
        }
    }

    override fun close() {
        open = false
        port.closePort()
        socat.destroy()
        socat.waitFor()
    }
}
