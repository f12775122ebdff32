package com.galbedex.rcsdk.command

import com.galbedex.rcsdk.common.payload.FlipMode

/**
 * Video settings as AtCommandClient sends and reads them.
 */
data class CoreVideoConfig(
    val resolution: VideoResolution,
    val encodingFormat: VideoEncoding,
    val frameRate: Int,
    val bitrate: Int,
    val gop: Int,
    val flip: FlipMode
)
