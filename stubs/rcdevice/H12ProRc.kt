package rcdevice

import com.galbedex.rcsdk.request.DefaultConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for an H12Pro remote controller's hardware (a device, not rebuilt), at the addresses the
 * SDK uses (DefaultConfig, with rcsdk.deviceHost pointing them here):
 * - [board]: the RC board on /dev/ttyHS1 (RC frames, as [RcBoard]);
 * - the RC-side radio on /dev/ttyHS0 and the air unit's radio over TCP (DefaultConfig.h12ProAirRadioAddress,
 *   h12ProAirRadioPort), both taking `AT+` lines (see [answer]); the RC-side one also sends its SYS_INFO
 *   every 200 ms;
 * - [uart]: the air unit's UART, whose data crosses the link as UDP (h12ProUartAddress, h12ProUartPort).
 */
class H12ProRc : AutoCloseable {
    /** Whether the radios are linked to a drone, and whether a drone waits to be paired (WPS). */
    @Volatile
    var linked = true

    @Volatile
    var pairable = false

    /** The link as the RC-side radio measures it (dBm and dB). */
    @Volatile
    var rssi = -60

    @Volatile
    var snrA = 10

    @Volatile
    var snrB = 13

    @Volatile
    var noise = -90

    /** The air unit's UART baud rates by UART number, and its SBUS failsafe values. */
    val baudRates = mutableMapOf(0 to 115200, 1 to 115200)

    @Volatile
    var failsafe = List(16) { 1500 }

    /** Every AT command received by either radio, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()

    val board = RcDevice(DefaultConfig.hs1PortPathAlt).apply { model = "H12Pro" }
    private val radio = PtyEnd(DefaultConfig.hs0PortPath) { end ->
        end.every(200) { end.send("${sysInfo()}\r\n") }
        atSession(commands) { command, _ -> answer(command) }(end)
    }
    private val sky = TcpServerEnd(DefaultConfig.h12ProAirRadioAddress, DefaultConfig.h12ProAirRadioPort, atSession(commands) { command, _ ->
        answer(command)
    })
    val uart = UartBridge(DefaultConfig.h12ProUartAddress, DefaultConfig.h12ProUartPort)

    /**
     * `AT+UART -n<k> -?` gives `{"BAUDRATE":rate}`, `AT+UART -n<k> -b<rate> …` sets a standard
     * rate; `AT+SBUS -?` gives `{"Failsafe":[16 values]}`, `AT+SBUS -s{"Failsafe":[…]}` sets 16
     * values in 1000..2000; `AT+INFO` gives the SYS_INFO; `AT+WPS` pairs with a waiting drone.
     * JSON answers end with AT+OK; a refused or unknown command gets AT+ERROR.
     */
    private fun answer(command: String): String {
        val uartNumber = Regex("-n(\\d)").find(command)?.groupValues?.get(1)?.toInt()
        val rate = Regex("-b(\\d+)").find(command)?.groupValues?.get(1)?.toInt()
        return when {
            command.startsWith("AT+UART", true) && uartNumber != null && command.endsWith("-?") ->
                json(JSONObject().put("BAUDRATE", baudRates[uartNumber] ?: 0))
            command.startsWith("AT+UART", true) && uartNumber != null && rate in RATES ->
                OK.also { baudRates[uartNumber] = rate!! }
            command.equals("AT+SBUS -?", true) -> json(JSONObject().put("Failsafe", JSONArray(failsafe)))
            command.startsWith("AT+SBUS -s", true) -> {
                val values = runCatching {
                    JSONObject(command.substring(10)).getJSONArray("Failsafe").let { a -> List(a.length()) { a.getInt(it) } }
                }.getOrNull()
                if (values?.size == 16 && values.all { it in 1000..2000 }) OK.also { failsafe = values } else ERROR
            }
            command.equals("AT+INFO", true) -> json(sysInfo())
            command.equals("AT+WPS", true) -> {
                if (pairable) {
                    pairable = false
                    linked = true
                }
                OK
            }
            else -> ERROR
        }
    }

    private fun sysInfo(): JSONObject {
        val info = JSONObject().put("CONNECT", linked)
        if (linked) info.put("RSSI", rssi).put("SNR_A", snrA).put("SNR_B", snrB).put("NOISE", noise)
        return JSONObject().put("SYS_INFO", info)
    }

    private fun json(value: JSONObject) = "$value\r\n$OK"

    override fun close() {
        uart.close()
        sky.close()
        radio.close()
        board.close()
    }

    private companion object {
        const val OK = "AT+OK\r\n"
        const val ERROR = "AT+ERROR\r\n"
        val RATES = listOf(9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600)
    }
}
