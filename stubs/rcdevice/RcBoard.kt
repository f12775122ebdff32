package rcdevice

import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a remote controller's RC board (a device, not rebuilt), whatever carries its bytes
 * (RcDevice: a serial port; H16Device: local sockets). It answers each RC
 * frame (frame prefix, command, length, payload, XOR checksum) from the state it keeps: a value
 * set is what a later get returns. Queries carry the payload 0x52 0x01; sets are answered "OK",
 * or "NO" for a value the board refuses; a get of the channel settings (0xA2) is answered 0xE2.
 * H12 pairing: RESET (0xEE) makes the board ask for the code (0xEE, length 8); the right code
 * is answered "OK" while a drone waits to be paired, else "NO".
 */
abstract class RcBoard {
    private val input = ByteArrayOutputStream()

    /** Every command byte received, in order, and every reply sent, as "rx A4" / "tx A4". */
    val events: MutableList<String> = CopyOnWriteArrayList()

    /** While true the board reads frames but answers none. */
    @Volatile
    var silent = false

    /** Whether a drone is waiting to be paired. */
    @Volatile
    var pairable = true

    @Volatile
    var controlMode = 2
    @Volatile
    var coachMode = 0
    @Volatile
    var channels = IntArray(16) { 1500 }
    @Volatile
    var serialNumber = "H12RC0001"
    var model = "H12"
    var version = byteArrayOf(1, 2)
    /** Link quality in percent, as the radio measures it. */
    @Volatile
    var signalQuality = 87
    private var receiverOptions = byteArrayOf(2, 0)
    /** A fresh board's memory holds 64 zero bytes. */
    private var customData = ByteArray(64)
    private var channelSettings = ByteArray(80) { i -> defaultSetting(i) }
    private var h12ChannelSettings = ByteArray(60) { i -> defaultSetting(i) }

    /** Carries a reply to the SDK. */
    protected abstract fun output(frame: ByteArray)

    /** Takes bytes as they arrive and answers each whole frame among them. */
    @Synchronized
    fun receive(data: ByteArray) {
        input.write(data)
        while (true) {
            val frame = takeFrame() ?: break
            val cmd = frame[prefix.size].toInt() and 0xFF
            events.add("rx %02X".format(cmd))
            if (!silent) answer(cmd, frame.copyOfRange(prefix.size + 2, frame.size - 1))
        }
    }

    /** The next whole frame with a good checksum; bytes before a prefix are dropped. */
    private fun takeFrame(): ByteArray? {
        while (true) {
            val bytes = input.toByteArray()
            val start = indexOfPrefix(bytes)
            if (start < 0 || bytes.size < start + prefix.size + 2) return null
            val length = bytes[start + prefix.size + 1].toInt() and 0xFF
            val end = start + prefix.size + 2 + length + 1
            if (bytes.size < end) return null
            input.reset()
            input.write(bytes, end, bytes.size - end)
            val frame = bytes.copyOfRange(start, end)
            if (CodecUtils.xorChecksum(frame) == frame.last()) return frame
        }
    }

    private fun indexOfPrefix(bytes: ByteArray): Int {
        for (i in 0..bytes.size - prefix.size) {
            if ((prefix.indices).all { bytes[i + it] == prefix[it] }) return i
        }
        return -1
    }

    protected open fun answer(cmd: Int, payload: ByteArray) {
        when (cmd) {
            0xA0 -> reply(cmd, model.toByteArray())
            0xA1 -> reply(cmd, version)
            0xA2 -> reply(0xE2, channelSettings)
            0xE3 -> set(cmd, payload.size == 80) { channelSettings = payload }
            0xA3 -> reply(cmd, channelBytes())
            0xA4 -> reply(cmd, byteArrayOf(controlMode.toByte()))
            0xA5 -> set(cmd, payload.size == 1 && payload[0] in 1..4) { controlMode = payload[0].toInt() }
            0xA6 -> set(cmd, payload.size == 2) { receiverOptions = payload }
            0xA7 -> reply(cmd, receiverOptions)
            0xA8 -> reply(cmd, byteArrayOf(coachMode.toByte()))
            0xA9 -> set(cmd, payload.size == 1 && payload[0] in 0..2) { coachMode = payload[0].toInt() }
            0xAA -> reply(cmd, h12ChannelSettings)
            0xAB -> set(cmd, payload.size == 60) { h12ChannelSettings = payload }
            0xB0 -> reply(cmd, "%03d".format(signalQuality).toByteArray())
            0xB4 -> reply(cmd, serialNumber.toByteArray())
            0xB6 -> reply(cmd, customData)
            // The board keeps at most 64 bytes of custom data.
            0xB7 -> set(cmd, payload.size <= 64) { customData = payload }
            0xEE -> pairing(payload)
        }
    }

    private fun pairing(payload: ByteArray) {
        val text = String(payload)
        when {
            text == "RESET" -> reply(0xEE, ByteArray(8))
            payload.size == 5 -> {
                val paired = pairable && text == PAIRING_CODE
                reply(0xEE, (if (paired) "OK" else "NO").toByteArray())
            }
        }
    }

    private fun set(cmd: Int, valid: Boolean, store: () -> Unit) {
        if (valid) store()
        reply(cmd, (if (valid) "OK" else "NO").toByteArray())
    }

    protected fun reply(cmd: Int, payload: ByteArray) {
        events.add("tx %02X".format(cmd))
        output(frame(cmd, payload))
    }

    protected fun frame(cmd: Int, payload: ByteArray): ByteArray {
        val frame = ByteArray(prefix.size + 2 + payload.size + 1)
        System.arraycopy(prefix, 0, frame, 0, prefix.size)
        frame[prefix.size] = cmd.toByte()
        frame[prefix.size + 1] = payload.size.toByte()
        System.arraycopy(payload, 0, frame, prefix.size + 2, payload.size)
        frame[frame.size - 1] = CodecUtils.xorChecksum(frame)
        return frame
    }

    /** The channel values, 2 bytes each, high byte first. */
    protected fun channelBytes() = ByteArray(channels.size * 2) { i ->
        val value = channels[i / 2]
        (if (i % 2 == 0) value shr 8 else value).toByte()
    }

    companion object {
        private val prefix get() = DefaultConfig.packetPrefix

        /** The code the SDK answers a pairing request with. */
        const val PAIRING_CODE = "ABCDE"

        /** mapping = channel number, min 100, middle 150, max 200 (tens), not reversed. */
        private fun defaultSetting(i: Int): Byte = when (i % 5) {
            0 -> i / 5 + 1
            1 -> 100
            2 -> 150
            3 -> 200
            else -> 1
        }.toByte()
    }
}
