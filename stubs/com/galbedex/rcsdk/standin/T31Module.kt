package com.galbedex.rcsdk.standin

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.CRC32
import kotlin.concurrent.thread

/**
 * Stand-in for a T31 camera module on the network (a device, not rebuilt), for its firmware
 * upgrade. An FTP server, started beside it, receives the firmware into [ftpRoot]; this class holds
 * the module's two UDP ports on [host]:
 * - 12580, commands: "AT+UPGRADE <path>" installs the file that arrived at <path> under ftpRoot
 *   and answers "AT+UPGRADE OK", or "AT+UPGRADE ERR" when no such file arrived;
 * - 5000, the "#TP" control protocol: the version read "#TPUD2rVER00<sum>" gets
 *   "#TPUD<n>rVER<version><sum>" (<n>: the version's length in hex), the version being the CRC-32
 *   of the installed firmware. While it installs, for INSTALL_MS after the command, the module
 *   does not answer.
 * Lines end with CR LF; <sum> is the low byte of the line's byte sum in two hex digits. Replies go
 * to the sender. Both sockets reuse the address, so they share their ports with the SDK's sockets,
 * which are bound to every address.
 */
class T31Module(host: String, private val ftpRoot: File) : Closeable {
    private val address = InetAddress.getByName(host)
    private val command = socket(12580)
    private val control = socket(5000)

    @Volatile
    private var version = "0"

    @Volatile
    private var installedAt = 0L

    init {
        listen(command, ::onCommand)
        listen(control, ::onControl)
    }

    private fun socket(port: Int) = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(address, port))
    }

    private fun listen(socket: DatagramSocket, handle: (String) -> String?) = thread(isDaemon = true) {
        val buffer = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                break
            }
            String(buffer, 0, packet.length).split("\r\n").filter { it.isNotEmpty() }.forEach {
                val reply = (handle(it) ?: return@forEach).plus("\r\n").toByteArray()
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    private fun onCommand(line: String): String? {
        if (!line.startsWith("AT+UPGRADE ")) return null
        val file = File(ftpRoot, line.substringAfter(' '))
        if (!file.isFile) return "AT+UPGRADE ERR"
        version = "%08X".format(CRC32().apply { update(file.readBytes()) }.value)
        installedAt = System.currentTimeMillis()
        return "AT+UPGRADE OK"
    }

    private fun onControl(line: String): String? {
        val body = line.dropLast(2)
        if (!body.startsWith("#TPUD") || sum(body) != line.takeLast(2)) return null
        if (body.drop(6).take(4) != "rVER") return null
        if (System.currentTimeMillis() - installedAt < INSTALL_MS) return null
        val reply = "#TPUD%XrVER%s".format(version.length, version)
        return reply + sum(reply)
    }

    private fun sum(text: String) = "%02X".format(text.toByteArray().sum() and 0xFF)

    override fun close() {
        command.close()
        control.close()
    }

    private companion object {
        const val INSTALL_MS = 1000
    }
}
