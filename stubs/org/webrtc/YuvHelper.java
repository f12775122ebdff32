package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for WebRTC's YuvHelper (the media stack is not rebuilt): the plane copies in plain
 * Java. The source planes are read by absolute index from their strides, so their positions do not
 * matter; dst is filled from index 0, its chroma planes rounded up for odd sizes.
 */
public class YuvHelper {
    /** Packs the three planes tightly into dst: Y, then U, then V. */
    public static void I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        // Nothing checks dst's capacity first, so a dst that is too small throws
        // IndexOutOfBoundsException partway through; WebRTC's I420Copy and I420ToNV12 throw
        // IllegalArgumentException before copying anything.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int offset = copyPlane(srcY, srcStrideY, dst, 0, width, height);
        offset = copyPlane(srcU, srcStrideU, dst, offset, chromaWidth, chromaHeight);
        copyPlane(srcV, srcStrideV, dst, offset, chromaWidth, chromaHeight);
    }

    /** Packs Y into dst, then U and V interleaved (U first). */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int offset = copyPlane(srcY, srcStrideY, dst, 0, width, height);
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                dst.put(offset++, srcU.get(row * srcStrideU + col));
                dst.put(offset++, srcV.get(row * srcStrideV + col));
            }
        }
    }

    private static int copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int offset,
            int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                dst.put(offset++, src.get(row * srcStride + col));
            }
        }
        return offset;
    }
}
