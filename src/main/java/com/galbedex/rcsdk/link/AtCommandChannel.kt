/*
 * Sends AT commands to the device over the base channel's two serial ports and turns its ^DAPRI
 * and ^DRPRI responses into status reports. When a port connects, its listener sends an AT+AUTH
 * command and two more commands on a background thread, 100 ms apart; stop sends the =0 forms and
 * detaches both listeners. Bytes read on either port are split into lines by handleBytes, and
 * parseResponse keeps two per-signal readings for each report type, combines them and pushes
 * status.getReport() to the matching listener.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import android.text.TextUtils
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.RcSender
import com.galbedex.rcsdk.request.DefaultConfig

internal class AtCommandChannel : BaseChannel() {

    /**
     * Writes raw bytes to the primary port with no framing or line ending added.
     */
    fun sendData(data: ByteArray) {
        RcSender.send(primaryPort, data)
    }

    override fun stop() {
        super.stop()
        // The base stop runs first, then each port gets the =0 form of the =1 command it was sent
        // after connecting.
        RcSender.send(primaryPort, "at^dapr=0".toByteArray())

        RcSender.send(secondaryPort, "at^drpr=0".toByteArray())


        RcSender.removeListener(secondaryPort, rcListener)
        RcSender.removeListener(primaryPort, authListener)
    }

    // Registers the AT listeners on both ports before the base class starts.
    override fun start(context: Context?) {
        RcSender.addListener(primaryPort, authListener)
        RcSender.addListener(secondaryPort, rcListener)
        super.start(context)
    }


    /**
     * Secondary-port listener; of the two listeners, it is the only one that changes
     * status.isReady.
     */
    private val rcListener = object : CommListener {
        override fun onConnectFail(e: SkyException) {
            status.isReady = false
        }

        override fun onConnectSuccess() {
            // Runs on its own thread so the roughly 300 ms of pauses don't hold up the thread
            // calling onConnectSuccess; each command goes out at least 100 ms after the previous
            // one.
            Thread {
                Thread.sleep(100)
                val authCmd =
                    "AT+AUTH=${DefaultConfig.adminPassword},${DefaultConfig.adminPasswordCopy}"
                RcSender.send(
                    secondaryPort,
                    authCmd.toByteArray()
                )

                Thread.sleep(100)
                RcSender.send(
                    secondaryPort,
                    "at^drpr=1".toByteArray()
                )

                Thread.sleep(100)
                RcSender.send(
                    secondaryPort,
                    "at^dlks=1".toByteArray()
                )
                // Set once the three commands have been handed to RcSender, without waiting for
                // any reply.
                status.isReady = true

            }.start()

        }

        override fun onDisconnect() {
            status.isReady = false
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            handleBytes(data)
        }
    }


    /**
     * Primary-port listener: same auth sequence as rcListener but with at^dapr=1; it ignores
     * failures and disconnects and never touches status.isReady.
     */
    private val authListener = object : CommListener {
        override fun onConnectFail(e: SkyException) {

        }

        override fun onConnectSuccess() {
            Thread {
                Thread.sleep(100)
                val authCmd =
                    "AT+AUTH=${DefaultConfig.adminPassword},${DefaultConfig.adminPasswordCopy}"
                RcSender.send(
                    primaryPort,
                    authCmd.toByteArray()
                )

                Thread.sleep(100)
                RcSender.send(
                    primaryPort,
                    "at^dapr=1".toByteArray()
                )

                Thread.sleep(100)
                RcSender.send(
                    primaryPort,
                    "at^dlks=1".toByteArray()
                )
            }.start()


        }

        override fun onDisconnect() {
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            handleBytes(data)
        }

    }


    /**
     * Decodes with the platform default charset and splits on CRLF, so "X\r\nOK\r\n" yields "X",
     * "OK" and "", and only "X" is parsed. Each read is split on its own.
     */
    private fun handleBytes(data: ByteArray) {
        val str = String(data)
        val split = str.split("\r\n")
        split.forEach {
            if (TextUtils.isEmpty(it)) {
                return@forEach
            }
            if (it != "OK") {
                parseResponse(it)
            }
        }
    }

    /**
     * Only the text between the first and second colon is used. A ^DAPRI line needs at least 19
     * comma fields and a ^DRPRI line at least 20, or it is dropped. Field 4 is the reading, and
     * field 1 (^DAPRI) or field 0 (^DRPRI) picks its slot. An id other than 1 or 2 fills no slot
     * but still sends a report.
     */
    private fun parseResponse(response: String) {
        if (response.contains("^DAPRI:")) {
            try {
                val parts = response.split(":")
                val values = parts[1].trim().split(",")

                if (values.size > 18) {
                    val signalId = values[1]
                    if (signalId == "1") {
                        aprFirst = parseValue(values[4])
                    } else if (signalId == "2") {
                        aprSecond = parseValue(values[4])
                    }
                    // Zero counts as no reading. With both set, the result is their integer mean,
                    // so 40 and 51 give 45. With one set, it is that one; with neither, it is 0.
                    val aprValue = when {
                        aprFirst != 0 && aprSecond != 0 -> (aprFirst + aprSecond) / 2
                        aprFirst != 0 -> aprFirst
                        aprSecond != 0 -> aprSecond
                        else -> 0
                    }
                    status.aprValue = aprValue
                    aprListener?.onReadData(status.getReport().toByteArray())

                }
            } catch (e: Exception) {
                // A missing field or a failed parse is only printed, and the stored readings keep
                // their old values.
                e.printStackTrace()
            }

        } else if (response.contains("^DRPRI:")) {
            try {
                val parts = response.split(":")
                val values = parts[1].trim().split(",")
                if (values.size > 19) {
                    val signalId = values[0]
                    if (signalId == "1") {
                        rprFirst = parseValue(values[4])
                    } else if (signalId == "2") {
                        rprSecond = parseValue(values[4])
                    }
                    val rprValue = when {
                        rprFirst != 0 && rprSecond != 0 -> (rprFirst + rprSecond) / 2
                        rprFirst != 0 -> rprFirst
                        rprSecond != 0 -> rprSecond
                        else -> 0
                    }
                    status.rprValue = rprValue
                    rprListener?.onReadData(status.getReport().toByteArray())

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


}
