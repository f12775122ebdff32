package rcdevice

import com.galbedex.rcsdk.request.DefaultConfig
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a drone's air unit as the radios of H20 and H30 see it (a device, not rebuilt): the
 * key its radio link uses, and whether it waits to be paired, when it listens with the default key
 * (DefaultConfig.defaultLinkKey) instead.
 */
class AirUnit {
    @Volatile
    var key = "5820147369251804"

    @Volatile
    var pairable = false

    val listeningKey: String get() = if (pairable) DefaultConfig.defaultLinkKey else key
}

/**
 * Stand-in for the RC-side radio of H20 and H30 (a device) on its serial port [path]. It answers
 * AT lines with OK or ERROR, from the state it keeps:
 * - `AT^DAPI?` gives `^DAPI: "key"`, `AT^DAPI="key"` sets the link key;
 * - `AT+cfun=0` turns the radio off, `AT+cfun=1` on, after which it reports `^DIPANI: n`, the
 *   number of peers linked: 1 when the air unit listens with the radio's key, else 0;
 * - `AT^DAPR=n` is kept;
 * - `AT^DSONSSB?` gives `^DSONSSB: ul,dl`, `AT^DSONSSB=ul,dl` sets the bandwidth codes (0..5).
 */
class AtRadio(path: String, val air: AirUnit) : AutoCloseable {
    /** Every command received, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()

    @Volatile
    var key = air.key

    @Volatile
    var on = true

    @Volatile
    var router = 0

    @Volatile
    var bandwidth = listOf(3, 3)

    /** Whether the radio link to the air unit is up. */
    val linked: Boolean get() = on && key == air.listeningKey

    private val end = PtyEnd(path, atSession(commands) { command, _ -> answer(command) })

    private fun answer(command: String): String {
        val value = command.substringAfter('=', "").trim()
        return when {
            command.equals("AT^DAPI?", true) -> info("^DAPI: \"$key\"")
            command.startsWith("AT^DAPI=", true) -> OK.also { key = value.trim('"') }
            command.equals("AT+cfun=0", true) -> OK.also { on = false }
            command.equals("AT+cfun=1", true) -> {
                on = true
                "$OK\r\n^DIPANI: ${if (linked) 1 else 0}\r\n"
            }
            command.startsWith("AT^DAPR=", true) ->
                value.toIntOrNull()?.let { router = it; OK } ?: ERROR
            command.equals("AT^DSONSSB?", true) -> info("^DSONSSB: ${bandwidth.joinToString(",")}")
            command.startsWith("AT^DSONSSB=", true) -> {
                val codes = value.split(",").map { it.trim().toIntOrNull() }
                if (codes.size == 2 && codes.all { it != null && it in 0..5 }) {
                    bandwidth = codes.map { it!! }
                    OK
                } else ERROR
            }
            else -> ERROR
        }
    }

    override fun close() = end.close()

    companion object {
        const val OK = "\r\nOK\r\n"
        const val ERROR = "\r\nERROR\r\n"

        /** An information line followed by OK. */
        fun info(line: String) = "\r\n$line\r\n$OK"
    }
}
