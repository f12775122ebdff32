package org.webrtc;

import android.content.Context;

/**
 * Stand-in for WebRTC's Camera1Capturer (the media stack is not rebuilt). This host has no camera
 * that delivers pictures, so it produces no frames and starting or stopping it changes nothing; it
 * keeps the camera it is on, and switching moves to the next camera that Camera1Enumerator lists.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    private String cameraName;
    private final boolean captureToTexture;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler,
            boolean captureToTexture) {
        this.cameraName = cameraName;
        this.captureToTexture = captureToTexture;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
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

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // Never calls the handler, where WebRTC reports the switch's outcome through it; one
        // camera or an unlisted name changes nothing and reports no error.
        String[] names = new Camera1Enumerator(captureToTexture).getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(cameraName)) {
                cameraName = names[(i + 1) % names.length];
                return;
            }
        }
    }
}
