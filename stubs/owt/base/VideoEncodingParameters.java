package owt.base;

/**
 * Stand-in for OWT's VideoEncodingParameters (the OWT client is not rebuilt): a codec and its
 * maximum bitrate in kbps.
 */
public class VideoEncodingParameters {
    public final VideoCodecParameters codec;
    public final int maxBitrate;

    public VideoEncodingParameters(VideoCodecParameters codec, int maxBitrateKbps) {
        this.codec = codec;
        this.maxBitrate = maxBitrateKbps;
    }
}
