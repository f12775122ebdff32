package com.galbedex.rcsdk.common.airlink

/**
 * Baud rates of the H30's two UARTs; UNKNOWN until read or set.
 */
data class H30UartBaudRate(
    var uart0: H30UartBaudRateValue = H30UartBaudRateValue.UNKNOWN,
    var uart1: H30UartBaudRateValue = H30UartBaudRateValue.UNKNOWN
)
