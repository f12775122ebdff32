package rcdevice

/**
 * Stand-in for a remote controller's RC board on a serial port (a device, not rebuilt): it makes
 * the SDK's serial path exist as one end of a pseudo-terminal (socat, see [PtyEnd]), holds the
 * other end and answers there as [RcBoard] does.
 */
class RcDevice(path: String) : RcBoard(), AutoCloseable {
    private val end = PtyEnd(path) { { data -> receive(data) } }

    /** Sends bytes as they are, e.g. data for a pipeline that shares the port. */
    fun sendRaw(data: ByteArray) = output(data)

    override fun output(frame: ByteArray) = end.send(frame)

    override fun close() = end.close()
}
