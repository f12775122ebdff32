package org.webrtc;

/**
 * Stand-in for WebRTC's VideoSink (the media stack is not rebuilt): receives the frames of a
 * stream it is attached to.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
