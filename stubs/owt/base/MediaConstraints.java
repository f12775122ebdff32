package owt.base;

/**
 * Stand-in for OWT's MediaConstraints (the OWT client is not rebuilt): the audio track of a local
 * stream, with the default constraints.
 */
public class MediaConstraints {
    public static class AudioTrackConstraints {
    }
}
