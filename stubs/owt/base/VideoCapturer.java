package owt.base;

/**
 * Stand-in for OWT's VideoCapturer (the OWT client is not rebuilt): a WebRTC capturer that also
 * tells the size, frame rate and kind of source that a local stream starts it with.
 */
public interface VideoCapturer extends org.webrtc.VideoCapturer {
    int getWidth();

    int getHeight();

    int getFps();

    Stream.StreamSourceInfo.VideoSourceInfo getVideoSource();
}
