/*
 * Picks one of two UARTs; H30UartBaudRate keeps a rate for each.
 */
package com.galbedex.rcsdk.common

enum class Uart {
    UART0,
    UART1
}
