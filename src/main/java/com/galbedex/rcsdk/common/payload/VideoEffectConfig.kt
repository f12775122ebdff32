package com.galbedex.rcsdk.common.payload

/**
 *@类名 VideoEffectConfig
 * 图像调参
 */
data class VideoEffectConfig(
    var tone: Int =  0,             //色调
    var brightness:Int = 0,         //亮度
    var saturation:Int =  0,        //饱和度
    var contrastRatio:Int = 0,      //对比度
    var sharpness:Int = 0,          //锐度
    var style:Int = 0               //风格
)
