/*
 * Reads every image as NV21, whatever its format, while the platform's encoder also takes YUY2
 * images.
 */
package com.galbedex.rcsdk.standin

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

/**
 * Stands in for the platform's native JPEG encoder behind YuvImage, which Robolectric does not
 * carry: the NV21 picture (with the image's strides) becomes an ARGB Bitmap, and Robolectric's
 * Bitmap.compress writes the JPEG.
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData
        val (strideY, strideVU) = image.strides
        val w = rect.width()
        val colors = IntArray(w * rect.height()) { i ->
            val x = rect.left + i % w
            val y = rect.top + i / w
            val luma = (data[y * strideY + x].toInt() and 0xff).toDouble()
            val c = strideY * image.height + y / 2 * strideVU + x / 2 * 2
            val v = (data[c].toInt() and 0xff) - 128
            val u = (data[c + 1].toInt() and 0xff) - 128
            fun clamp(value: Double) = value.toInt().coerceIn(0, 255)
            Color.rgb(clamp(luma + 1.402 * v), clamp(luma - 0.344 * u - 0.714 * v), clamp(luma + 1.772 * u))
        }
        return Bitmap.createBitmap(colors, w, rect.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
