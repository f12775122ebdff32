package com.galbedex.rcsdk.standin

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Stand-in for a device on a USB serial (CDC) port with an AT firmware-upgrade bootloader (a
 * device, not rebuilt). The host's lines and the replies end with CR LF:
 * - "AT+VER -?" gets "AT+OK -b<0 in the application, 1 in the bootloader> -h<name> -v<version>";
 * - "AT+VER -b1" gets "AT+KEY"; then "AT+VER -k<key>" gets "AT+OK" and the device restarts into
 *   its bootloader when the key is right, else "AT+ERR";
 * - in the bootloader, "AT+UPDATA -f<image size> -n<block> -d" + 256 bytes + their byte sum (16
 *   bits, big-endian) + CR LF gets "AT+OK -n<block>" when the sum matches, else "AT+ERR -n<block>"
 *   (3 digits). Once every block of the image has arrived it is installed: [firmware] holds it, the
 *   version goes up by one and the device restarts into the application.
 * [garbleOnce] damages the next arrival of that block on the line, as noise would.
 */
class UsbSerialDevice(val deviceName: String, private val key: String = "123456") {
    private val input = ByteArrayOutputStream()
    private val output = LinkedBlockingQueue<ByteArray>()
    private val blocks = HashMap<Int, ByteArray>()
    private var boot = false
    private var version = 1

    @Volatile
    var firmware: ByteArray? = null
        private set

    @Volatile
    var garbleOnce = -1

    /**
     * Bytes from the host.
     */
    @Synchronized
    fun write(data: ByteArray) {
        input.write(data)
        while (true) {
            val bytes = input.toByteArray()
            val used = if (bytes.size >= 9 && String(bytes, 0, 9) == "AT+UPDATA") block(bytes) else line(bytes)
            if (used == 0) return
            input.reset()
            input.write(bytes, used, bytes.size - used)
        }
    }

    /**
     * Bytes for the host: their count, or -1 when none came within the timeout.
     */
    fun read(buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        val reply = output.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        reply.copyInto(buffer, 0, 0, minOf(length, reply.size))
        return minOf(length, reply.size)
    }

    private fun reply(text: String) = output.put("$text\r\n".toByteArray())

    private fun line(bytes: ByteArray): Int {
        val end = bytes.indexOf('\n'.code.toByte())
        if (end < 0) return 0
        val text = String(bytes, 0, end).trimEnd('\r')
        when {
            text == "AT+VER -?" -> reply("AT+OK -b${if (boot) 1 else 0} -hUSBDEV -v$version")
            text == "AT+VER -b1" -> reply("AT+KEY")
            text.startsWith("AT+VER -k") -> {
                boot = text.removePrefix("AT+VER -k") == key
                reply(if (boot) "AT+OK" else "AT+ERR")
            }
            else -> reply("AT+ERR")
        }
        return end + 1
    }

    private fun block(bytes: ByteArray): Int {
        val header = HEADER.matchAt(String(bytes, Charsets.ISO_8859_1), 0) ?: return 0
        val start = header.range.last + 1
        val end = start + BLOCK + 4
        if (bytes.size < end) return 0
        val size = header.groupValues[1].toInt()
        val n = header.groupValues[2].toInt()
        val data = bytes.copyOfRange(start, start + BLOCK)
        if (n == garbleOnce) {
            data[0] = (data[0] + 1).toByte()
            garbleOnce = -1
        }
        val sum = (bytes[end - 4].toInt() and 0xFF shl 8) or (bytes[end - 3].toInt() and 0xFF)
        val ok = boot && data.sumOf { it.toInt() and 0xFF } == sum
        if (ok) blocks[n] = data
        val count = (size + BLOCK - 1) / BLOCK
        if (ok && (0 until count).all { it in blocks }) {
            firmware = ByteArray(count * BLOCK).also { image ->
                (0 until count).forEach { blocks[it]!!.copyInto(image, it * BLOCK) }
            }.copyOf(size)
            blocks.clear()
            version++
            boot = false
        }
        reply("%s -n%03d".format(if (ok) "AT+OK" else "AT+ERR", n))
        return end
    }

    private companion object {
        const val BLOCK = 256
        val HEADER = Regex("AT\\+UPDATA -f(\\d+) -n(\\d+) -d")
    }
}
