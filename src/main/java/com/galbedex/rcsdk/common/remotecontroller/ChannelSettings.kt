/*
 * Holds editable per-channel settings, built once with 16 entries indexed 1 to 16, so channels[0]
 * has index 1.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * Settings of the RC's 16 channels. Each channel starts mapped to itself, 1000..1500..2000, not
 * reversed.
 */
class ChannelSettings {
    val channels: Array<ChannelSetting> = Array(16) { ChannelSetting(it + 1) }
}

/**
 * One channel: index from 1, the input it maps to, its endpoints and middle in µs, and whether it
 * is reversed.
 */
class ChannelSetting(
    var index: Int,
    var mapping: Int = index,
    var min: Int = 1000,
    var middle: Int = 1500,
    var max: Int = 2000,
    var reverse: Boolean = false
)
