package org.webrtc;

/**
 * Stand-in for WebRTC's CameraEnumerator (the media stack is not rebuilt): the device's cameras by
 * name and which way each faces.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);
}
