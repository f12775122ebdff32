package com.galbedex.rcsdk.common.payload

/**
 * 视频编码参数; bitRate in kbit/s.
 */
data class VideoConfig(
    val isHFlip: Boolean,   //水平翻转
    val isVFlip: Boolean,   //垂直翻转
    val frameRate: Int,     //帧率
    val gop: Int,           //关键帧间隔
    val bitRate: Int        //码率
)
