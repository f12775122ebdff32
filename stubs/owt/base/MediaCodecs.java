package owt.base;

/**
 * Stand-in for OWT's MediaCodecs (the OWT client is not rebuilt): the video codecs a stream may be
 * sent in, looked up by name.
 */
public class MediaCodecs {
    public enum VideoCodec {
        VP8, VP9, H264, H265;

        /** The codec of that name, ignoring case; an unknown name is an IllegalArgumentException. */
        public static VideoCodec get(String name) {
            for (VideoCodec codec : values()) {
                if (codec.name().equalsIgnoreCase(name)) {
                    return codec;
                }
            }
            throw new IllegalArgumentException("Unknown video codec: " + name);
        }
    }
}
