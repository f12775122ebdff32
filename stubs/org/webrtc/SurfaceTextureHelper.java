package org.webrtc;

/**
 * Stand-in for WebRTC's SurfaceTextureHelper (the media stack is not rebuilt): only the type that
 * VideoCapturer.initialize takes; there are no textures here, so none is ever made.
 */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }
}
