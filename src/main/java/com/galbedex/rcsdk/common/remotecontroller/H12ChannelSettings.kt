/*
 * Holds 12 ChannelSetting entries indexed 1 to 12; channels[11] has index 12.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * Settings of the H12's 12 channels, with the same fields and defaults as ChannelSettings.
 */
class H12ChannelSettings {
    val channels: Array<ChannelSetting> = Array(12) { ChannelSetting(it + 1) }
}
