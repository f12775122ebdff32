/*
 * Video frame sizes of CoreVideoConfig, plus UNKNOWN; the names give width by height.
 */
package com.galbedex.rcsdk.command

enum class VideoResolution {
    UNKNOWN,
    VIDEO_320x180,
    VIDEO_640x360,
    VIDEO_1280x720
}
