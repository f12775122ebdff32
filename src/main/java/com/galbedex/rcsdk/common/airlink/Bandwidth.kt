package com.galbedex.rcsdk.common.airlink

/**
 * Uplink and downlink bandwidth of the H20 link; both default to 10 MHz.
 */
data class Bandwidth(
    var ul: BandwidthValue = BandwidthValue.MHZ_10,
    var dl: BandwidthValue = BandwidthValue.MHZ_10
)
