package rcdevice

import com.fazecast.jSerialComm.SerialPort
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Stand-in for a remote controller's RC board on a serial port (a device, not rebuilt): it makes
 * the SDK's serial path exist as one end of a pseudo-terminal (socat), holds the other end and
 * answers there as [RcBoard] does.
 */
class RcDevice(private val path: String) : RcBoard(), AutoCloseable {
    private val farPath = "/tmp/rcdevice${path.replace('/', '-')}"
    private val socat: Process
    private val port: SerialPort

    @Volatile
    private var running = true

    init {
        File(path).delete()
        socat = ProcessBuilder(
            "socat", "pty,raw,echo=0,link=$path", "pty,raw,echo=0,link=$farPath"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val deadline = System.currentTimeMillis() + 5000
        while (!(File(path).exists() && File(farPath).exists())) {
            if (System.currentTimeMillis() > deadline) throw IOException("socat made no $path")
            Thread.sleep(20)
        }
        port = SerialPort.getCommPort(farPath)
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0)
        if (!port.openPort()) throw IOException("cannot open $farPath")
        thread(name = "RcDevice", isDaemon = true) { readLoop() }
    }

    /** Sends bytes as they are, e.g. data for a pipeline that shares the port. */
    fun sendRaw(data: ByteArray) = output(data)

    override fun output(frame: ByteArray) {
        port.writeBytes(frame, frame.size)
    }

    override fun close() {
        running = false
        port.closePort()
        socat.destroy()
        socat.waitFor()
        File(path).delete()
    }

    private fun readLoop() {
        val buffer = ByteArray(1024)
        while (running) {
            val count = port.readBytes(buffer, buffer.size)
            if (count > 0) receive(buffer.copyOf(count))
        }
    }
}
