/*
 * Collects the video encodings and RTC configuration of a client through a builder; build copies
 * the encoding list, so later additions to that builder miss it.
 */
package owt.p2p;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

import owt.base.VideoEncodingParameters;

/**
 * Stand-in for OWT's P2PClientConfiguration (the OWT client is not rebuilt): the video encodings
 * a client offers and its RTC configuration.
 */
public class P2PClientConfiguration {
    public final List<VideoEncodingParameters> videoEncodings;
    public final PeerConnection.RTCConfiguration rtcConfiguration;

    private P2PClientConfiguration(Builder builder) {
        videoEncodings = new ArrayList<>(builder.videoEncodings);
        rtcConfiguration = builder.rtcConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<VideoEncodingParameters> videoEncodings = new ArrayList<>();
        private PeerConnection.RTCConfiguration rtcConfiguration;

        public Builder addVideoParameters(VideoEncodingParameters parameters) {
            videoEncodings.add(parameters);
            return this;
        }

        public Builder setRTCConfiguration(PeerConnection.RTCConfiguration rtcConfiguration) {
            this.rtcConfiguration = rtcConfiguration;
            return this;
        }

        public P2PClientConfiguration build() {
            return new P2PClientConfiguration(this);
        }
    }
}
