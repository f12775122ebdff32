package owt.base;

import android.content.Context;

import org.webrtc.EglBase;

/**
 * Stand-in for OWT's ContextInitialization (the OWT client and the media stack are not rebuilt):
 * keeps the application context, which local streams hand to their capturers. Nothing is coded
 * in hardware here, so the EGL contexts are not kept.
 */
public class ContextInitialization {
    static Context applicationContext;

    private Context context;

    public static ContextInitialization create() {
        return new ContextInitialization();
    }

    public ContextInitialization setApplicationContext(Context context) {
        this.context = context;
        return this;
    }

    public ContextInitialization setVideoHardwareAccelerationOptions(
            EglBase.Context encoderContext, EglBase.Context decoderContext) {
        return this;
    }

    public void initialize() {
        applicationContext = context;
    }
}
