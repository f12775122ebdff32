/*
 * Three transports: a serial port, a TCP connection or UDP datagrams.
 */
package com.galbedex.rcsdk.common

/**
 * 负载连接方式: the transport a payload's pipeline uses.
 */
enum class PayloadIndexType {
    SerialPort,
    TCP,
    UDP
}
