package org.webrtc;

import android.hardware.Camera;

/**
 * Stand-in for WebRTC's Camera1Enumerator (the media stack is not rebuilt): lists the cameras that
 * android.hardware.Camera reports, named "Camera &lt;index&gt;", with the facing from their
 * CameraInfo. Textures are not used here, so captureToTexture is only kept.
 */
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            // WebRTC's names also give the facing and orientation; here a name holds only the
            // index, which facing() parses back.
            names[i] = "Camera " + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private static int facing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
        return info.facing;
    }
}
