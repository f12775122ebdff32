/*
 * Maps H20 UART rates to bits per second and parses them back from reply text.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * Baud rate of an H20 UART. The codec writes the constant's name, so the names are part of the
 * protocol.
 */
enum class H20UartBaudRate(val value: Int) {
    UNKNOWN(-1),
    B9600(9600),
    B57600(57600),
    B115200(115200),
    B921600(921600);

    companion object {
        /**
         * Takes the rate field of a ^UARTxSET reply, with or without its quotes, as a name
         * ("B115200") or a rate ("115200"). Anything else yields UNKNOWN.
         */
        fun find(value: String): H20UartBaudRate {
            // "115200", " B115200 " and b115200 all give B115200, since the name match ignores
            // case. UNKNOWN never matches, so "UNKNOWN" yields it only by fallback.
            val s = value.trim().removeSurrounding("\"")
            return entries.firstOrNull {
                it != UNKNOWN && (it.name.equals(s, true) || it.value.toString() == s)
            } ?: UNKNOWN
        }
    }
}
