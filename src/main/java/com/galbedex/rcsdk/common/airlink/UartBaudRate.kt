/*
 * Plain constants with no numeric field, unlike the H20 and H30 rate enums.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * Baud rate of an air-unit UART (H12Pro, H16). UNKNOWN is what an unreadable reply gives.
 */
enum class UartBaudRate {
    UNKNOWN,
    B9600,
    B57600,
    B115200,
    B921600
}
