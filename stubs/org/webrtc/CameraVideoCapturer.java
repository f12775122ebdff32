package org.webrtc;

/**
 * Stand-in for WebRTC's CameraVideoCapturer (the media stack is not rebuilt): a capturer on one of
 * the device's cameras that can switch to the next one. The bridge passes no handlers, so theirs
 * are bare types.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
