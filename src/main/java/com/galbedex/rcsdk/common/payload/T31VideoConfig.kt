package com.galbedex.rcsdk.common.payload

/**
 * T31 相机视频参数: frame rate 1..25, bitrate 100..9999, gop 1..30.
 */
data class T31VideoConfig(
    val resolution: T31Resolution,
    val encodingFormat: T31EncodingFormat,
    val frameRate: Int,
    val bitrate: Int,
    val gop: Int,
    val flip: FlipMode
)
