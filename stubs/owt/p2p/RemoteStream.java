package owt.p2p;

import org.webrtc.VideoSink;

import owt.base.LocalStream;

/**
 * Stand-in for OWT's P2P RemoteStream (the OWT client and the media stack are not rebuilt): a
 * peer's published stream. With no network media here, it takes its frames from the peer's local
 * stream in this process and hands them to its own sinks until it ends.
 */
public class RemoteStream extends owt.base.RemoteStream {
    final String origin;
    private final LocalStream source;
    private final VideoSink fromSource = this::deliver;

    RemoteStream(String id, String origin, LocalStream source) {
        super(id);
        this.origin = origin;
        this.source = source;
        source.attach(fromSource);
    }

    void end() {
        source.detach(fromSource);
        notifyEnded();
    }
}
