/*
 * Picture flip setting of a video config, from none to both axes, plus UNKNOWN.
 */
package com.galbedex.rcsdk.common.payload

//画面翻转
enum class FlipMode {
    UNKNOWN,
    None,
    Horizontal,
    Vertical,
    Horizontal_And_Vertical
}
