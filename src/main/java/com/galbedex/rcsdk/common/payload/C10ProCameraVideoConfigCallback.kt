/*
 * Wraps a T31VideoConfig callback so it can receive the command layer's CoreVideoConfig.
 * Resolution and encoding are mapped to the T31 constants of the same name, and the other fields
 * are copied.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.command.CoreVideoConfig
import com.galbedex.rcsdk.command.VideoEncoding
import com.galbedex.rcsdk.command.VideoResolution
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException

/**
 * 获取视频配置的回调，将内部配置转换为 [T31VideoConfig]
 */
class C10ProCameraVideoConfigCallback(private val callback: CompletionCallbackWith<T31VideoConfig>) :
    CompletionCallbackWith<CoreVideoConfig> {
    override fun onSuccess(result: CoreVideoConfig?) {
        // A null config is reported as a failure with ErrorException, so the wrapped callback
        // never gets a null success.
        if (result == null) {
            callback.onFailure(ErrorException())
            return
        }
        val resolution = when (result.resolution) {
            VideoResolution.UNKNOWN -> T31Resolution.UNKNOWN
            VideoResolution.VIDEO_320x180 -> T31Resolution.VIDEO_320x180
            VideoResolution.VIDEO_640x360 -> T31Resolution.VIDEO_640x360
            VideoResolution.VIDEO_1280x720 -> T31Resolution.VIDEO_1280x720
        }
        val encodingFormat = when (result.encodingFormat) {
            VideoEncoding.UNKNOWN -> T31EncodingFormat.UNKNOWN
            VideoEncoding.H264 -> T31EncodingFormat.H264
            VideoEncoding.H265 -> T31EncodingFormat.H265
        }
        // Frame rate, bitrate, GOP and flip are copied as received.
        callback.onSuccess(
            T31VideoConfig(
                resolution,
                encodingFormat,
                result.frameRate,
                result.bitrate,
                result.gop,
                result.flip
            )
        )
    }

    /**
     * Errors are passed to the wrapped callback unchanged.
     */
    override fun onFailure(e: SkyException) {
        callback.onFailure(e)
    }
}
