package rcdevice

import com.fazecast.jSerialComm.SerialPort
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * Stand-in for the far ends of a remote controller's links (devices, not rebuilt): a serial port
 * (a socat pseudo-terminal whose other end is the SDK's device path), a UDP socket and a TCP
 * server, on this machine. Each end hands what it reads to a session, made per end (per client
 * for TCP), which answers through the end.
 */
abstract class DeviceEnd {
    @Volatile
    var isOpen = true
        protected set
    private var lastWrite = 0L

    /**
     * Writes are spaced 20 ms apart, so each reply or report reaches the SDK in a read of its own
     * (the SDK parses AT text per read).
     */
    @Synchronized
    fun send(bytes: ByteArray) {
        val wait = lastWrite + 20 - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        if (isOpen) runCatching { write(bytes) }
        lastWrite = System.currentTimeMillis()
    }

    fun send(text: String) = send(text.toByteArray())

    protected abstract fun write(bytes: ByteArray)

    /** Runs [action] every [millis] ms on a thread of its own while this end is open. */
    fun every(millis: Long, action: () -> Unit) {
        thread(isDaemon = true, name = "device-report") {
            while (isOpen) {
                Thread.sleep(millis)
                if (isOpen) runCatching(action)
            }
        }
    }
}

/** Gives an end's session: what to do with each read. */
typealias Session = (DeviceEnd) -> (ByteArray) -> Unit

/** The SDK opens [path]; this end holds the other side of the pseudo-terminal. */
class PtyEnd(private val path: String, session: Session) : DeviceEnd(), AutoCloseable {
    private val farPath = "/tmp/rcdevice${path.replace('/', '-')}"
    private val socat: Process
    private val port: SerialPort

    init {
        File(path).delete()
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$path", "pty,raw,echo=0,link=$farPath")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val deadline = System.currentTimeMillis() + 5000
        while (!(File(path).exists() && File(farPath).exists())) {
            if (System.currentTimeMillis() > deadline) throw IOException("socat made no $path")
            Thread.sleep(20)
        }
        port = SerialPort.getCommPort(farPath)
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0)
        if (!port.openPort()) throw IOException("cannot open $farPath")
        val receive = session(this)
        thread(isDaemon = true, name = "device-serial") {
            val buffer = ByteArray(4096)
            while (isOpen) {
                val count = port.readBytes(buffer, buffer.size)
                if (count > 0) receive(buffer.copyOf(count))
            }
        }
    }

    override fun write(bytes: ByteArray) {
        port.writeBytes(bytes, bytes.size)
    }

    override fun close() {
        isOpen = false
        port.closePort()
        socat.destroy()
        socat.waitFor()
        File(path).delete()
    }
}

/**
 * A UDP socket on [host]:[port], bound with address reuse beside the SDK's socket on all
 * addresses; replies go to the last sender.
 */
class UdpEnd(host: String, port: Int, session: Session) : DeviceEnd(), AutoCloseable {
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(host, port))
    }

    @Volatile
    private var sender: SocketAddress? = null

    init {
        val receive = session(this)
        thread(isDaemon = true, name = "device-udp") {
            val packet = DatagramPacket(ByteArray(65536), 65536)
            runCatching {
                while (true) {
                    packet.length = 65536
                    socket.receive(packet)
                    sender = packet.socketAddress
                    receive(packet.data.copyOf(packet.length))
                }
            }
        }
    }

    override fun write(bytes: ByteArray) {
        sender?.let { socket.send(DatagramPacket(bytes, bytes.size, it)) }
    }

    override fun close() {
        isOpen = false
        socket.close()
    }
}

/** A TCP server on [host]:[port]; each client is an end with a session of its own. */
class TcpServerEnd(host: String, port: Int, session: Session) : AutoCloseable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(host, port))
    }
    private val clients = CopyOnWriteArrayList<Client>()

    init {
        thread(isDaemon = true, name = "device-tcp") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                clients += Client(socket, session)
            }
        }
    }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }

    private class Client(private val socket: Socket, session: Session) : DeviceEnd() {
        init {
            val receive = session(this)
            thread(isDaemon = true, name = "device-tcp-client") {
                val buffer = ByteArray(4096)
                runCatching {
                    while (true) {
                        val count = socket.getInputStream().read(buffer)
                        if (count < 0) break
                        receive(buffer.copyOf(count))
                    }
                }
                close()
            }
        }

        override fun write(bytes: ByteArray) {
            socket.getOutputStream().write(bytes)
        }

        fun close() {
            isOpen = false
            socket.close()
        }
    }
}

/**
 * The AT commands in one read: a command ends at CRLF or where the next "AT+" or "AT^" starts (the
 * SDK sends some commands without CRLF).
 */
fun atCommands(bytes: ByteArray): List<String> = String(bytes).split("\r\n")
    .flatMap { it.split(Regex("(?i)(?=AT[+^])")) }
    .map { it.trim() }
    .filter { it.isNotEmpty() }

/**
 * A session that logs each AT command in [log] and answers it with the text [answer] gives (none
 * when empty).
 */
fun atSession(log: MutableList<String>, answer: (String, DeviceEnd) -> String): Session = { end ->
    { bytes ->
        atCommands(bytes).forEach {
            log += it
            answer(it, end).takeIf { reply -> reply.isNotEmpty() }?.let(end::send)
        }
    }
}

/**
 * Stand-in for a UART of an air unit whose data crosses the radio link as UDP (a device): what the
 * SDK sends comes out of the UART ([fromSdk]), and what goes into the UART ([toSdk]) is sent to the
 * address that last sent to it.
 */
class UartBridge(host: String, port: Int) : AutoCloseable {
    val fromSdk = LinkedBlockingQueue<ByteArray>()
    private val end = UdpEnd(host, port) { { bytes -> fromSdk += bytes } }

    fun toSdk(bytes: ByteArray) = end.send(bytes)

    override fun close() = end.close()
}
