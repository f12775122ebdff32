package com.galbedex.rcsdk.common.airlink

/**
 * Options of the H12 receiver; UNKNOWN until read or set.
 */
data class ReceiverOptions(
    var baudRate: ReceiverBaudRate = ReceiverBaudRate.UNKNOWN,
    var mode: ReceiverOutMode = ReceiverOutMode.UNKNOWN
)
