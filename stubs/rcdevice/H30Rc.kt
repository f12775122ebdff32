package rcdevice

import com.galbedex.rcsdk.request.DefaultConfig
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for an H30 remote controller's hardware (a device, not rebuilt), at the addresses the
 * SDK uses (DefaultConfig, with rcsdk.deviceHost pointing them here):
 * - [board]: the RC board on /dev/ttyMSM1 (RC frames, as [RcBoard]);
 * - [radio]: the RC-side radio on /dev/ttyMSM2 (AT lines, as [AtRadio]), linked to [air];
 * - [sky]: the air unit's end of the sky link, UDP 1901 at DefaultConfig.h30SkyLinkAddress;
 * - the radio's two AT ports over TCP, which send ^DAPRI / ^DRPRI signal reports (see [reports]).
 */
class H30Rc : AutoCloseable {
    val air = AirUnit()
    val board = RcDevice(DefaultConfig.msm1PortPath).apply { model = "H30" }
    val radio = AtRadio(DefaultConfig.msm2PortPath, air)
    val sky = SkyBoard(radio)

    /** Every command received on the two TCP AT ports, in order. */
    val portCommands: MutableList<String> = CopyOnWriteArrayList()

    /** RSSI (dBm) of each receive path, as the ^DAPRI (air side) and ^DRPRI (RC side) reports give it. */
    @Volatile
    var airRssi = listOf(-100, -104)

    @Volatile
    var rcRssi = listOf(-100, -110)

    /** Whether each AT port (primary, secondary) has its last connection's reports on. */
    val reporting = BooleanArray(2)

    private val ports = listOf(
        TcpServerEnd(DefaultConfig.atPrimaryAddress, DefaultConfig.atPrimaryPort, reports(0)),
        TcpServerEnd(DefaultConfig.atSecondaryAddress, DefaultConfig.atSecondaryPort, reports(1))
    )

    /**
     * An AT port session: `AT+AUTH=user,password` is OK when both are DefaultConfig.adminPassword;
     * `at^dapr=n` and `at^drpr=n` turn this connection's ^DAPRI and ^DRPRI reports on (1) or off
     * (0); `at^dlks=n` is kept. Every 200 ms, while on, one line per receive path:
     * `^DAPRI: 0,<path>,0,0,<rssi>,0,...` (19 fields) and `^DRPRI: <path>,0,0,0,<rssi>,0,...`
     * (20 fields); the RSSI is 0 (no reading) while the radio link is down.
     */
    private fun reports(port: Int): Session = { end ->
        var apr = false
        var rpr = false
        var authorized = false
        end.every(200) {
            val text = StringBuilder()
            if (apr) airRssi.forEachIndexed { i, rssi -> text.append(report("^DAPRI", 19, 1, i + 1, rssi)) }
            if (rpr) rcRssi.forEachIndexed { i, rssi -> text.append(report("^DRPRI", 20, 0, i + 1, rssi)) }
            if (text.isNotEmpty()) end.send(text.toString())
        }
        atSession(portCommands) { command, _ ->
            val value = command.substringAfter('=', "")
            val flag = value.toIntOrNull()
            when {
                command.startsWith("AT+AUTH=", true) -> {
                    authorized = value.split(",").all { it == DefaultConfig.adminPassword }
                    if (authorized) AtRadio.OK else AtRadio.ERROR
                }
                !authorized || flag == null -> AtRadio.ERROR
                command.startsWith("at^dapr=", true) -> AtRadio.OK.also { apr = flag == 1; reporting[port] = apr || rpr }
                command.startsWith("at^drpr=", true) -> AtRadio.OK.also { rpr = flag == 1; reporting[port] = apr || rpr }
                command.startsWith("at^dlks=", true) -> AtRadio.OK
                else -> AtRadio.ERROR
            }
        }(end)
    }

    private fun report(name: String, fields: Int, pathField: Int, path: Int, rssi: Int): String {
        val values = MutableList(fields) { 0 }
        values[pathField] = path
        values[4] = if (radio.linked) rssi else 0
        return "\r\n$name: ${values.joinToString(",")}\r\n"
    }

    override fun close() {
        ports.forEach { it.close() }
        sky.close()
        radio.close()
        board.close()
    }

    /**
     * The air unit's end of the H30 sky link: RC frames over UDP. 0xB1 reads its two UART baud
     * rates (one byte each, 0..9), 0xB2 sets them (NO for a byte outside 0..9), and 0xC2 carries a
     * new 16-digit link key, which the air unit keeps, leaving pairing, and answers OK while the
     * radio link is up.
     */
    class SkyBoard(private val radio: AtRadio) : RcBoard(), AutoCloseable {
        @Volatile
        var uartRates = byteArrayOf(6, 7)

        private val end = UdpEnd(DefaultConfig.h30SkyLinkAddress, DefaultConfig.h30SkyLinkPort) { { receive(it) } }

        override fun output(frame: ByteArray) = end.send(frame)

        override fun answer(cmd: Int, payload: ByteArray) {
            when (cmd) {
                0xB1 -> reply(cmd, uartRates)
                0xB2 -> {
                    val valid = payload.size == 2 && payload.all { it in 0..9 }
                    if (valid) uartRates = payload
                    reply(cmd, (if (valid) "OK" else "NO").toByteArray())
                }
                0xC2 -> if (radio.linked && payload.size == 16) {
                    radio.air.key = String(payload)
                    radio.air.pairable = false
                    reply(cmd, "OK".toByteArray())
                }
            }
        }

        override fun close() = end.close()
    }
}
