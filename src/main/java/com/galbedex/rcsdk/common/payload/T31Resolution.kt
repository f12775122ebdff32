/*
 * Frame sizes of T31VideoConfig, with the same constants as VideoResolution in the same order.
 */
package com.galbedex.rcsdk.common.payload

enum class T31Resolution {
    UNKNOWN,
    VIDEO_320x180,
    VIDEO_640x360,
    VIDEO_1280x720
}
