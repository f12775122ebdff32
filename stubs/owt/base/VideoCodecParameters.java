package owt.base;

/**
 * Stand-in for OWT's VideoCodecParameters (the OWT client is not rebuilt): the codec of a video
 * encoding.
 */
public class VideoCodecParameters {
    public final MediaCodecs.VideoCodec name;

    public VideoCodecParameters(MediaCodecs.VideoCodec name) {
        this.name = name;
    }
}
