/*
 * Holds only the ICE server entries, built with empty username and password by default, and the
 * RTC configuration that copies their list.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's PeerConnection (the media stack is not rebuilt): only the ICE server
 * entries and the RTC configuration that holds them.
 */
public class PeerConnection {
    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = new ArrayList<>(iceServers);
        }
    }
}
