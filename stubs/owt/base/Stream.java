package owt.base;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for OWT's Stream (the OWT client and the media stack are not rebuilt): a stream with an
 * id whose video frames go to every attached sink.
 */
public abstract class Stream {
    public static class StreamSourceInfo {
        public enum VideoSourceInfo {CAMERA}
    }

    private final String id;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    protected Stream(String id) {
        this.id = id == null ? UUID.randomUUID().toString() : id;
    }

    public String id() {
        return id;
    }

    public void attach(VideoSink sink) {
        sinks.add(sink);
    }

    public void detach(VideoSink sink) {
        sinks.remove(sink);
    }

    /** Hands a frame to every attached sink, in the order they were attached. */
    protected void deliver(VideoFrame frame) {
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    protected void detachAll() {
        sinks.clear();
    }
}
