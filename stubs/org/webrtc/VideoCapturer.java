package org.webrtc;

import android.content.Context;

/**
 * Stand-in for WebRTC's VideoCapturer (the media stack is not rebuilt): a frame source that a
 * stream initialises with its observer and then starts.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
