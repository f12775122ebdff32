/*
 * Stands in for a camera and gimbal payload device, the far end of PayloadManager's pipelines.
 */
package com.galbedex.standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A camera and gimbal payload device. It answers, from what it receives and from the state it
 * keeps:
 * - the camera's #TPUD frames (CameraCommander): one checksummed reply per request, an "ERE!!"
 *   reply for a bad checksum, command or value;
 * - the gimbal's #TPUG frames (GalbedexGimbalControlCore): no reply, state only;
 * - the gimbal's AT+VER and AT+LED -t lines, and the T31 camera's AT+ lines (AtCommandClient);
 * - the AI camera's binary frames (SkyAiCamClient).
 * A set value is what a later get returns. Links (DeviceLinks.kt) carry the bytes.
 */
class PayloadDevice(@Volatile var model: String = "C10Pro") {
    // Camera, shared by the #TP and the T31 dialects
    @Volatile var pictures = 0
    @Volatile var recording = false
    @Volatile var zoom = 0
    @Volatile var cameraVersion = "1.0.3"
    @Volatile var clock = 0L                // last time set, epoch ms
    @Volatile var led = false
    @Volatile var osd = true
    @Volatile var thermalCalibration = false
    @Volatile var ip = "10.0.0.10"
    @Volatile var gateway = "10.0.0.1"
    @Volatile var resolution = 0            // 0 720P, 1 1080P
    @Volatile var palette = "1"
    @Volatile var videoOutput = DEFAULT_VOM // VOM: H V FPS GOP BITRATE(4) encoding
    @Volatile var imageQuality = DEFAULT_IQE
    @Volatile var sdTotal: Int? = 61035     // null: no card
    @Volatile var sdFree = 41666
    @Volatile var resets = 0
    @Volatile var reboots = 0
    @Volatile var restarts = 0
    @Volatile var video = mapOf("m" to 0, "p" to 3, "x" to 0, "y" to 0, "f" to 20, "b" to 1000, "g" to 15)

    // Gimbal: speeds in tenths, angles in hundredths of a degree
    @Volatile var pitchSpeed = 0
    @Volatile var yawSpeed = 0
    @Volatile var pitchAngle = 0
    @Volatile var rollAngle = 0
    @Volatile var yawAngle = 0
    @Volatile var pushAttitude = false
    @Volatile var akey = 0                  // last one-key position, PTZ 01..05
    @Volatile var controlMode = 6           // PTZ 06 follow, 07 lock head, 08 follow switch
    @Volatile var assemblyMode = 0x0A       // PTZ 0A hoisting, 0B inversion
    @Volatile var calibrations = listOf<Int>()
    @Volatile var fineTuning = intArrayOf(0, 0, 0)
    @Volatile var gimbalLed = false
    @Volatile var gimbalVersion = 12
    @Volatile var badFrames = 0

    // AI camera
    @Volatile var target: IntArray? = null
    @Volatile var tracking = false

    /**
     * A byte stream of one link: splits it into requests and gives the replies to write, one
     * message each.
     */
    fun stream(): (ByteArray) -> List<ByteArray> {
        val buffer = ByteArrayOutputStream()
        return { data ->
            buffer.write(data)
            val bytes = buffer.toByteArray()
            val replies = mutableListOf<ByteArray>()
            var i = 0
            while (i < bytes.size) {
                val b = bytes[i].toInt() and 0xFF
                val length = bytes.getOrNull(i + 5)?.toInt()?.toChar()?.digitToIntOrNull(16)
                // Where the message ends: -1 until it is complete; stray bytes are skipped
                val end = when {
                    b == 0xAA -> if (i + 4 <= bytes.size) i + 5 + (bytes[i + 3].toInt() and 0xFF) else -1
                    b == '#'.code && i + 7 <= bytes.size -> if (length == null) i + 1 else i + 12 + length
                    b == '#'.code -> -1
                    b == 'A'.code -> (i until bytes.size).firstOrNull { bytes[it] == LF }?.plus(1) ?: -1
                    else -> i + 1
                }
                if (end < 0 || end > bytes.size) break
                val frame = bytes.copyOfRange(i, end)
                i = end
                if (frame.size == 1) continue
                synchronized(this) {
                    when (b) {
                        0xAA -> replies += aiFrame(frame)
                        '#'.code -> tpFrame(String(frame))?.let { replies += it.toByteArray() }
                        else -> atLine(String(frame).trim())?.let { replies += "$it\r\n".toByteArray() }
                    }
                }
            }
            buffer.reset()
            buffer.write(bytes, i, bytes.size - i)
            replies
        }
    }

    // #TP frames: "#TPU" D|G L r|w CMD DATA(L) CS, CS the byte sum of the rest in 2 hex digits
    private fun tpFrame(frame: String): String? {
        val body = frame.dropLast(2)
        val dialect = frame[4].uppercaseChar()
        val cmd = frame.substring(7, 10)
        val data = frame.substring(10, frame.length - 2)
        val valid = frame.substring(0, 4).equals("#TPU", true) && frame.takeLast(2) == checksum(body)
        if (dialect == 'G') {
            if (!valid || !gimbal(cmd, data)) badFrames++
            return null
        }
        val write = frame[6] == 'w'
        val answer = if (valid) camera(cmd, data, write) else null
        return tpReply(frame[6], if (answer == null) "ERE" else cmd, answer ?: "!!")
    }

    private fun tpReply(rw: Char, cmd: String, data: String): String {
        val body = "#TPUD${(data.length and 0xF).toString(16).uppercase()}$rw$cmd$data"
        return body + checksum(body)
    }

    private fun checksum(text: String) = "%02X".format(text.toByteArray().sumOf { it.toInt() } and 0xFF)

    /**
     * The reply's data, or null for an error.
     */
    private fun camera(cmd: String, data: String, write: Boolean): String? {
        if (!write) return when (cmd) {
            "REC" -> if (recording) "01" else "00"
            "DZM" -> "0$zoom"
            "VER" -> cameraVersion
            "EXT" -> "0${bit(thermalCalibration)}${bit(osd)}${bit(led)}"
            "VID" -> "0$resolution"
            "IMG" -> "0$palette"
            "VOM" -> videoOutput
            "IQE" -> imageQuality
            "SDC" -> sdTotal?.let { "%05X%05X".format(it, sdFree) } ?: "NNNNN"
            else -> null
        }
        when (cmd) {
            "CAP" -> if (data == "01") pictures++ else return null
            "REC" -> recording = when (data) { "01" -> true; "00" -> false; else -> return null }
            "DZM" -> zoom = when (data) {
                "0A" -> (zoom + 1).coerceAtMost(4)
                "0B" -> (zoom - 1).coerceAtLeast(0)
                "00", "01", "02", "03", "04" -> data[1] - '0'
                else -> return null
            }
            "TIM" -> clock = parseTime(data.removeRange(6, 9), "HHmmssddMMyy") ?: return null
            "EXT" -> {
                if (data.length != 4 || data.any { it != '0' && it != '1' }) return null
                thermalCalibration = data[1] == '1'
                osd = data[2] == '1'
                led = data[3] == '1'
            }
            "IPV" -> ip = data.takeIf(::isIp) ?: return null
            "GTW" -> gateway = data.takeIf(::isIp) ?: return null
            "VID" -> resolution = when (data) { "00" -> 0; "01" -> 1; else -> return null }
            "IMG" -> palette = data.takeIf { it.length == 2 && it[1] in "13456789ABC" }?.substring(1)
                ?: return null
            "VOM" -> videoOutput = data.takeIf(::isHex11) ?: return null
            "IQE" -> imageQuality = data.takeIf(::isHex11) ?: return null
            "RTF" -> {
                zoom = 0; resolution = 0; palette = "1"; videoOutput = DEFAULT_VOM
                imageQuality = DEFAULT_IQE; osd = true; thermalCalibration = false; resets++
            }
            "RST" -> { recording = false; reboots++ }
            else -> return null
        }
        return if (cmd == "DZM") "0$zoom" else data
    }

    /**
     * False for a command it does not know.
     */
    private fun gimbal(cmd: String, data: String): Boolean {
        val value = data.toIntOrNull(16) ?: return false
        when (cmd) {
            "GSP" -> pitchSpeed = value.toByte().toInt()
            "GSY" -> yawSpeed = value.toByte().toInt()
            "GAP", "GAR", "GAY" -> {
                val angle = (value shr 8).toShort().toInt()
                when (cmd) { "GAP" -> pitchAngle = angle; "GAR" -> rollAngle = angle; else -> yawAngle = angle }
            }
            "GAA" -> pushAttitude = value == 1
            "PTZ" -> when (value) {
                in 1..5 -> {
                    akey = value
                    when (value) {
                        1, 2 -> pitchAngle = if (value == 1) 0 else -9000
                        3, 4 -> yawAngle = if (value == 3) -9000 else 9000
                        else -> { pitchAngle = 0; yawAngle = 0 }
                    }
                }
                in 6..8 -> controlMode = value
                0x0A, 0x0B -> assemblyMode = value
                0x0C, 0x0D -> calibrations = calibrations + value
                in 0x0E..0x13 -> fineTuning = fineTuning.copyOf().also {
                    it[(value - 0x0E) / 2] += if ((value - 0x0E) % 2 == 0) 1 else -1
                }
                0x14 -> fineTuning = intArrayOf(0, 0, 0)
                else -> return false
            }
            else -> return false
        }
        return true
    }

    /**
     * The reply line, or null for none.
     */
    private fun atLine(line: String): String? {
        val name = line.substringBefore(' ')
        val args = line.substringAfter(' ', "")
        val flags = args.split(' ').filter { it.startsWith("-") && it.length > 1 }
            .associate { it.substring(1, 2) to it.substring(2) }
        val query = flags.containsKey("?")
        return when (name) {
            "AT+VER" -> "AT+OK -b0 -h$model -v$gimbalVersion"
            "AT+INFO" -> "AT+INFO V$cameraVersion"
            "AT+LED" -> when {
                flags.containsKey("t") -> { gimbalLed = flags["t"] == "1"; null }
                query -> "AT+LED -e${bit(led)}"
                flags["e"] == "0" || flags["e"] == "1" -> { led = flags["e"] == "1"; "AT+OK" }
                else -> "AT+ERROR"
            }
            "AT+NET" -> {
                val a = flags["a"]; val g = flags["g"]
                if (a == null || g == null || !isIp(a) || !isIp(g)) "AT+ERROR"
                else { ip = a; gateway = g; "AT+OK" }
            }
            "AT+VIDEO" -> if (query) {
                "AT+VIDEO " + listOf("m", "p", "x", "y", "f", "b", "g").joinToString(" ") { "-$it${video[it]}" }
            } else {
                val set = flags.mapValues { it.value.toIntOrNull() }
                val ok = set.isNotEmpty() &&
                    set.all { (k, v) -> v != null && VIDEO_RANGES[k]?.contains(v) == true }
                if (ok) { video = video + set.mapValues { it.value!! }; "AT+OK" } else "AT+ERROR"
            }
            "AT+AZ" -> when (flags["p"]) {
                "0" -> if (recording) "AT+NO" else { recording = true; "AT+OK" }
                "1" -> if (!recording) "AT+NO" else { recording = false; "AT+OK" }
                "2" -> { pictures++; "AT+OK" }
                else -> "AT+ERROR"
            }
            "AT+DATE" -> parseTime(args.removePrefix("-s"), "yyyy-MM-dd HH:mm:ss")
                ?.let { clock = it; "AT+OK" } ?: "AT+ERROR"
            "AT+RSTNET" -> if (flags["f"] == "1") { restarts++; "AT+OK" } else "AT+ERROR"
            else -> "AT+ERROR"
        }
    }

    // AI frames: 0xAA 0x55 cmd len payload XOR(cmd, len, payload)
    private fun aiFrame(frame: ByteArray): List<ByteArray> {
        val body = frame.copyOfRange(2, frame.size - 1)
        if (frame[1] != 0x55.toByte() || xor(body) != frame.last()) return emptyList()
        val cmd = body[0].toInt()
        val status = when (cmd) {
            1 -> if (target == null) 1 else 0.also { tracking = true }
            2 -> 0.also { tracking = false }
            3 -> if (body.size == 10) {
                val b = ByteBuffer.wrap(body, 2, 8)
                target = IntArray(4) { b.short.toInt() }
                0
            } else 2
            else -> 3
        }
        val replies = mutableListOf(aiMessage(cmd or 0x80, byteArrayOf(status.toByte())))
        val t = target
        if (tracking && status == 0 && t != null) {
            // Target report: flag, centre of the target, gimbal attitude
            replies += aiMessage(0x10, ByteBuffer.allocate(11).put(1)
                .putShort(((t[0] + t[2]) / 2).toShort()).putShort(((t[1] + t[3]) / 2).toShort())
                .putShort(rollAngle.toShort()).putShort(pitchAngle.toShort()).putShort(yawAngle.toShort())
                .array())
        }
        return replies
    }

    private fun aiMessage(cmd: Int, payload: ByteArray): ByteArray {
        val body = byteArrayOf(cmd.toByte(), payload.size.toByte()) + payload
        return byteArrayOf(0xAA.toByte(), 0x55) + body + xor(body)
    }

    private fun xor(bytes: ByteArray) = bytes.fold(0) { x, b -> x xor b.toInt() }.toByte()

    private fun bit(flag: Boolean) = if (flag) "1" else "0"

    private fun isHex11(text: String) = text.length == 11 && text.all { it.isDigit() || it in 'A'..'F' }

    private fun isIp(text: String) = text.split(".").let { p ->
        p.size == 4 && p.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 }
    }

    private fun parseTime(text: String, pattern: String): Long? = runCatching {
        SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text)!!.time
    }.getOrNull()

    companion object {
        const val DEFAULT_VOM = "001E0F0FA01"
        const val DEFAULT_IQE = "32323232320"
        private const val LF = '\n'.code.toByte()
        private val VIDEO_RANGES = mapOf(
            "m" to 0..1, "p" to 1..3, "x" to 0..1, "y" to 0..1, "f" to 1..25, "b" to 100..9999, "g" to 1..30
        )
    }
}
