/*
 * The video codec of CoreVideoConfig, with UNKNOWN beside H.264 and H.265.
 */
package com.galbedex.rcsdk.command

enum class VideoEncoding {
    UNKNOWN,
    H264,
    H265
}
