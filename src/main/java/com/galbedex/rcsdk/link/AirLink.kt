/*
 * Connects text commands decoded by CommandCodec to a pairing/signal controller and an air
 * controller, and turns their callbacks back into encoded replies. startControllers must run
 * first: until then both controller fields are null and every command is skipped without a reply.
 * Pairing results and signal reports go to dataListener, while UART baudrate replies go to
 * controlListener. A baudrate query that arrives before the UART is ready is held in uartIndex and
 * answered from onUartReady.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import com.fishsemi.sdk.aircontrol.AirControlListener
import com.fishsemi.sdk.aircontrol.AirController
import com.fishsemi.sdk.aircontrol.AirController.CaptureMode
import com.fishsemi.sdk.aircontrol.AirController.Result
import com.fishsemi.sdk.d2dcontrol.D2dControlListener
import com.fishsemi.sdk.d2dcontrol.D2dController
import com.galbedex.rcsdk.request.CommandCodec

class AirLink : BaseChannel() {

    /**
     * Created in startControllers; while it is null, pair requests do nothing.
     */
    private var d2dController: D2dController? = null

    private var airController: AirController? = null

    /**
     * Last value from onUartReady; it is false until the first callback, so earlier baudrate
     * queries are held.
     */
    private var uartReady = false

    /**
     * UART index of a held baudrate query, or -1 when none is held.
     */
    private var uartIndex = -1

    /**
     * The controller references are kept after stopping; startControllers replaces them with new
     * instances.
     */
    override fun stop() {
        d2dController?.stop()
        airController?.stop()
    }

    override fun startControllers(context: Context) {
        // The field is assigned by also before start() runs.
        D2dController(context, d2dListener).also { d2dController = it }.start()
        AirController(context, airListener).also { airController = it }.start()
    }

    /**
     * Any exception, such as a missing argument or non-numeric argument text, is caught and the
     * command is dropped without a reply; unknown command names are ignored.
     */
    fun handleCommand(data: ByteArray) {
        try {
            val decode = CommandCodec.decode(data)
            when (decode.command) {
                REQUEST_PAIR_AIR -> {
                    d2dController?.requestPairAir()
                }

                // Example: arguments ["2"] while uartReady is false sets uartIndex to 2 and sends
                // nothing; a later onUartReady(true) replies for index 2.
                GET_UART_BAUDRATE -> {
                    // Remembered so onUartReady can answer a query that arrived before the UART
                    // was ready. It is reset once the query is answered.
                    uartIndex = decode.arguments[0].toInt()
                    if (uartReady) {
                        uartIndex = -1
                        // If airController is null, toString on the null result sends the text
                        // "null".
                        val result = airController?.getUartBaudrate(decode.arguments[0].toInt()).toString()
                        controlListener?.onReadData(
                            CommandCodec.encode(
                                GET_UART_BAUDRATE,
                                result
                            )
                        )
                    }
                }

                // No reply here; the outcome arrives through onSetUartBaudrateDone.
                SET_UART_BAUDRATE -> {
                    airController?.setUartBaudrate(decode.arguments[0].toInt(), decode.arguments[1].toInt())
                }
            }
        } catch (e: Exception) {
        }
    }

    private val d2dListener = object : D2dControlListener {

        override fun onPairAirDone(result: Boolean) {
            dataListener?.onReadData(
                CommandCodec.encode(
                    REQUEST_PAIR_AIR,
                    if (result) "1" else "0"
                )
            )
        }

        // The air level is only stored; it is sent with the next controller-signal or link report.
        override fun onAirSignalChanged(level: Int) {
            signalState.setAirSignal(level)
        }

        override fun onControllerSignalChanged(level: Int) {
            signalState.setControllerSignal(level)
            dataListener?.onReadData(
                CommandCodec.encode(
                    ON_CONTROLLER_SIGNAL_CHANGED,
                    signalState.getPayload()
                )
            )
        }

        override fun onLinkConnectionChanged(connected: Boolean) {
            signalState.setLinkConnected(connected)
            // Both levels are zeroed before the payload is built, so a disconnect report carries
            // no old levels.
            if (!connected) {
                signalState.setControllerSignal(0)
                signalState.setAirSignal(0)
            }
            dataListener?.onReadData(
                CommandCodec.encode(
                    ON_CONTROLLER_SIGNAL_CHANGED,
                    signalState.getPayload()
                )
            )
        }
    }

    /**
     * Only onSetUartBaudrateDone and onUartReady act; every other callback body is empty.
     */
    private val airListener = object : AirControlListener {
        override fun onStartVideoRecordingDone(result: Result) {

        }

        override fun onStopVideoRecordingDone(result: Result) {

        }

        override fun onTakePhotoDone(result: Result) {

        }

        override fun onSetVideoStreamIdDone(result: Result) {

        }

        override fun onToggleCaptureModeDone(result: Result) {

        }

        override fun onSetUartBaudrateDone(result: Result) {
            // The reply is "1" only for Result.SUCCESS and "0" for any other result.
            controlListener?.onReadData(
                CommandCodec.encode(
                    SET_UART_BAUDRATE,
                    if (result == Result.SUCCESS) "1" else "0"
                )
            )
        }

        override fun onCaptureModeChanged(newMode: CaptureMode) {

        }

        override fun onVideoRecordingStatusChanged(isRecording: Boolean) {

        }

        override fun onVideoStreamIdChanged(newStreamId: Int) {

        }

        override fun onFreeSpaceChanged(bytes: Int) {

        }

        override fun onCaptureReady(isCaptureReady: Boolean) {

        }

        override fun onCameraReady(isCameraReady: Boolean) {

        }

        override fun onUartReady(isUartReady: Boolean) {
            uartReady = isUartReady
            // uartIndex is cleared before the reply is sent, so a repeated ready callback does not
            // answer twice.
            if (isUartReady && uartIndex != -1) {
                val result = airController?.getUartBaudrate(uartIndex).toString()
                uartIndex = -1
                controlListener?.onReadData(CommandCodec.encode(GET_UART_BAUDRATE, result))
            }
        }

    }

    /**
     * These names match incoming command names and also label the replies.
     */
    companion object {
        const val REQUEST_PAIR_AIR = "requestPairAir"
        const val GET_UART_BAUDRATE = "getUartBaudrate"
        const val SET_UART_BAUDRATE = "setUartBaudrate"
        const val ON_CONTROLLER_SIGNAL_CHANGED = "onControllerSignalChanged"

    }

}
