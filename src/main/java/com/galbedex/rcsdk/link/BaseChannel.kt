/*
 * Holds the state that air-link channels share: four listener slots, two AT ports, the last two
 * readings of each report path, and the signal objects. start runs startControllers only when it
 * is given a context. stop clears readiness and every reading, so Status.getReport then says not
 * connected with a signal of 0.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.connection.RcPort
import com.galbedex.rcsdk.request.DefaultConfig
import org.json.JSONObject

/**
 * Parent of the air-link channels (AirLink on H16, AtCommandChannel on H30). Subclasses report
 * data to the four listeners; the signal they report is a JSON object with connect and rcSignal.
 */
abstract class BaseChannel {
    @JvmField
    var dataListener: CommListener? = null

    @JvmField
    var controlListener: CommListener? = null

    @JvmField
    var aprListener: CommListener? = null

    @JvmField
    var rprListener: CommListener? = null

    /** AT ports of the radio: the air-side report (^DAPRI) and the remote-side report (^DRPRI). */
    protected val primaryPort = RcPort(DefaultConfig.atPrimaryAddress, DefaultConfig.atPrimaryPort, false)
    protected val secondaryPort = RcPort(DefaultConfig.atSecondaryAddress, DefaultConfig.atSecondaryPort, false)

    /** Last reading of each path; 0 means no reading. */
    protected var aprFirst = 0
    protected var aprSecond = 0
    protected var rprFirst = 0
    protected var rprSecond = 0

    protected val signalState = SignalState()
    protected val status = Status()

    open fun startControllers(context: Context) {
    }

    /**
     * Starts the channel; with a context, through startControllers.
     */
    open fun start(context: Context?) {
        context?.let { startControllers(it) }
    }

    open fun stop() {
        // isReady false alone makes getReport say disconnected. The readings are reset too, so a
        // restart shows no old values.
        status.isReady = false
        status.aprValue = 0
        status.rprValue = 0
        aprFirst = 0
        aprSecond = 0
        rprFirst = 0
        rprSecond = 0
    }

    /**
     * Reads a signal field such as "-85" or " 85 " as an Int; anything else is 0.
     */
    protected fun parseValue(value: String): Int = value.trim().toIntOrNull() ?: 0

    class SignalState {
        private var airSignal = 0
        private var controllerSignal = 0
        private var linkConnected = false

        fun setAirSignal(level: Int) {
            airSignal = level
        }

        fun setControllerSignal(level: Int) {
            controllerSignal = level
        }

        fun setLinkConnected(connected: Boolean) {
            linkConnected = connected
        }

        /**
         * connect is written as the string "true" or "false", while the signals are numbers.
         */
        fun getPayload(): String = JSONObject()
            .put("connect", linkConnected.toString())
            .put("rcSignal", controllerSignal)
            .put("airSignal", airSignal)
            .toString()
    }

    class Status {
        @Volatile
        var isReady = false
        /**
         * Plain fields, unlike isReady; stop clears them.
         */
        var aprValue = 0
        var rprValue = 0

        /**
         * The remote-side reading when there is one, else the air-side one; connected while the
         * AT links are ready and a reading exists.
         */
        fun getReport(): String {
            // For example, rprValue 0 and aprValue -85 give rcSignal -85. With isReady false,
            // connect is "false" whatever the signal.
            val signal = if (rprValue != 0) rprValue else aprValue
            return JSONObject()
                .put("connect", (isReady && signal != 0).toString())
                .put("rcSignal", signal)
                .toString()
        }
    }
}
