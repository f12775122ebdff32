package org.webrtc;

/**
 * Stand-in for WebRTC's EglBase (the media stack is not rebuilt): there is no GPU here, so the EGL
 * context is only a handle that the bridge hands on to OWT's initialisation.
 */
public class EglBase {
    /** An EGL context handle. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
