package rcdevice

import com.galbedex.rcsdk.request.DefaultConfig
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for an H20 remote controller's hardware (a device, not rebuilt), at the addresses the
 * SDK uses (DefaultConfig, with rcsdk.deviceHost pointing them here):
 * - [board]: the RC board on /dev/ttyMSM1 (RC frames, as [RcBoard]);
 * - [radio]: the RC-side radio on /dev/ttyMSM2 (AT lines, as [AtRadio]), linked to [air];
 * - the air unit's radio over TCP (DefaultConfig.h20AirRadioAddress, h20AirRadioPort): `AT^UART1SET` and
 *   `AT^UART2SET` queries and sets (see [uartSettings]), and every 200 ms a signal report
 *   `{"connect":"true|false","rcSignal":rssi}` (rssi 0 while the radio link is down);
 * - [uart0], [uart1]: the air unit's UARTs, whose data crosses the link as UDP (h20UartAddress, UDP
 *   14550 and 14551).
 */
class H20Rc : AutoCloseable {
    val air = AirUnit()
    val board = RcDevice(DefaultConfig.msm1PortPathAlt).apply { model = "H20" }
    val radio = AtRadio(DefaultConfig.msm2PortPathAlt, air)

    /** RSSI (dBm) of the link as the air unit measures it. */
    @Volatile
    var rssi = -105

    /**
     * The fields of each UART's setting: IP, two ports, baud rate (as sent, e.g. B115200), data
     * bits, stop bits, parity. A set needs all seven and a standard rate.
     */
    val uartSettings: MutableMap<Int, List<String>> = ConcurrentHashMap(
        mapOf(1 to setting(14551), 2 to setting(14550))
    )

    /** Every command the air unit's radio received, in order. */
    val skyCommands: MutableList<String> = CopyOnWriteArrayList()

    private val sky = TcpServerEnd(DefaultConfig.h20AirRadioAddress, DefaultConfig.h20AirRadioPort) { end ->
        end.every(200) {
            val signal = JSONObject().put("connect", radio.linked.toString())
                .put("rcSignal", if (radio.linked) rssi else 0)
            end.send("$signal\r\n")
        }
        atSession(skyCommands) { command, _ -> answer(command) }(end)
    }
    val uart0 = UartBridge(DefaultConfig.h20UartAddress, DefaultConfig.h20Uart0Port)
    val uart1 = UartBridge(DefaultConfig.h20UartAddress, DefaultConfig.h20Uart1Port)

    private fun answer(command: String): String {
        val match = Regex("AT\\^UART([12])SET([?=])(.*)", RegexOption.IGNORE_CASE).matchEntire(command)
            ?: return AtRadio.ERROR
        val (uart, op, value) = match.destructured
        val name = "^UART${uart}SET"
        if (op == "?") {
            return AtRadio.info("$name: ${uartSettings[uart.toInt()]!!.joinToString(",") { "\"$it\"" }}")
        }
        val fields = value.split(",").map { it.trim().trim('"') }
        val rate = fields.getOrNull(3)?.removePrefix("B")?.toIntOrNull()
        if (fields.size != 7 || rate !in RATES) return AtRadio.ERROR
        uartSettings[uart.toInt()] = fields
        return AtRadio.OK
    }

    override fun close() {
        uart1.close()
        uart0.close()
        sky.close()
        radio.close()
        board.close()
    }

    private companion object {
        val RATES = listOf(9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600)

        fun setting(port: Int) = listOf("127.0.0.1", "$port", "$port", "B115200", "8", "1", "N")
    }
}
