package rcdevice

import android.net.LocalSocket
import android.net.LocalSocketAddress
import com.galbedex.rcsdk.request.DefaultConfig
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Stand-in for the H16 remote controller's RC board behind Android local sockets (a device, not
 * rebuilt): it binds uart3endpoint, answers the RC frames the SDK sends there as [RcBoard] does,
 * back to the SDK's uart3app, and pushes its channel values to uart0app (RC2), as the H16 does
 * unasked. Its sockets are android.net.LocalSocket, which runs here through ShadowLocalSocket.
 * The air unit's link and signal events come from D2dController's static methods.
 */
class H16Device : RcBoard(), AutoCloseable {
    private val socket = LocalSocket(LocalSocket.SOCKET_DGRAM).apply {
        bind(LocalSocketAddress(DefaultConfig.uart3EndpointName))
    }

    init {
        thread(name = "H16Device", isDaemon = true) { readLoop() }
    }

    /** Sends the channel values on RC2 as a channels frame; throws while the SDK has no RC2 socket. */
    fun pushChannels() = sendRc2(frame(0xA3, channelBytes()))

    /** Sends bytes as they are on RC2. */
    fun sendRc2(data: ByteArray) = sendTo(DefaultConfig.uart0AppName, data)

    /** A reply nobody is bound to receive is lost, as a datagram is. */
    override fun output(frame: ByteArray) {
        try {
            sendTo(DefaultConfig.uart3AppName, frame)
        } catch (e: IOException) {
        }
    }

    override fun close() = socket.close()

    /** One datagram to the socket bound at name. */
    private fun sendTo(name: String, data: ByteArray) {
        LocalSocket(LocalSocket.SOCKET_DGRAM).use {
            it.connect(LocalSocketAddress(name))
            it.outputStream.write(data)
        }
    }

    private fun readLoop() {
        val buffer = ByteArray(4096)
        try {
            val input = socket.inputStream
            while (true) {
                val count = input.read(buffer)
                if (count > 0) receive(buffer.copyOf(count))
            }
        } catch (e: IOException) {
            // Closed.
        }
    }
}
