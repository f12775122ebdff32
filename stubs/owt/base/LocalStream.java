package owt.base;

/**
 * Stand-in for OWT's LocalStream (the OWT client and the media stack are not rebuilt): a stream
 * made on this device, with an audio track and, when given a capturer, video. The capturer is
 * initialised with this stream as its observer and started at its own size and frame rate; its
 * frames go to the attached sinks until the stream is disposed.
 */
public class LocalStream extends Stream {
    private volatile boolean disposed;

    public LocalStream(MediaConstraints.AudioTrackConstraints audioConstraints) {
        this(null, audioConstraints);
    }

    public LocalStream(VideoCapturer videoCapturer,
            MediaConstraints.AudioTrackConstraints audioConstraints) {
        super(null);
        if (videoCapturer != null) {
            videoCapturer.initialize(null, ContextInitialization.applicationContext, frame -> {
                if (!disposed) {
                    deliver(frame);
                }
            });
            videoCapturer.startCapture(videoCapturer.getWidth(), videoCapturer.getHeight(),
                    videoCapturer.getFps());
        }
    }

    /** Ends the stream: no more frames reach any sink. The capturer stays its owner's. */
    public void dispose() {
        disposed = true;
        detachAll();
    }
}
