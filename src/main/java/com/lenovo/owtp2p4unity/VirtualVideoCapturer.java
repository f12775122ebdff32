/*
 * Acts as a WebRTC video capturer that captures nothing itself. The caller pushes I420 images into
 * updateImageBuffer, which copies each into a new JavaI420Buffer, stamps the frame with the
 * current time and hands it to the observer saved by initialize. The start, stop, format-change
 * and dispose methods do nothing, so initialize must run before any update.
 */
package com.lenovo.owtp2p4unity;

import android.content.Context;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class VirtualVideoCapturer implements VideoCapturer {

    private CapturerObserver capturerObserver;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {

    }

    @Override
    public void stopCapture() throws InterruptedException {

    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    private VideoFrame getNextFrame(byte[] i420image, int width, int height, int rotation) {
        // elapsedRealtime milliseconds are converted to the nanoseconds that VideoFrame expects.
        long timestampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();

        // The array holds Y (width*height bytes), then U and V of width*height/4 bytes each. For
        // 640x480, Y starts at 0 with 307200 bytes, U starts at 307200 and V at 384000 with 76800
        // bytes each, for 460800 bytes in all. Each flip sets the limit to the bytes written and
        // rewinds the position to 0, so readers see the whole plane.
        dataY.put(i420image, 0, width * height);
        ((Buffer) dataY).flip();
        dataU.put(i420image, width * height, width * height / 4);
        ((Buffer) dataU).flip();
        dataV.put(i420image, width * height + width * height / 4, width * height / 4);
        ((Buffer) dataV).flip();

        return new VideoFrame(buffer, rotation, timestampNs);
    }

    public void updateImageBuffer(byte[] i420image, int width, int height, int rotation) {
        VideoFrame nextFrame = getNextFrame(i420image, width, height, rotation);
        capturerObserver.onFrameCaptured(nextFrame);
        // The frame is released once the observer call returns, dropping this method's reference.
        nextFrame.release();
    }
}
