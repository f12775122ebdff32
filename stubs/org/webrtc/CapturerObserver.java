package org.webrtc;

/**
 * Stand-in for WebRTC's CapturerObserver (the media stack is not rebuilt): takes the frames a
 * capturer produces.
 */
public interface CapturerObserver {
    /**
     * WebRTC's observer also has onCapturerStarted and onCapturerStopped, while this one takes
     * only frames.
     */
    void onFrameCaptured(VideoFrame frame);
}
