package owt.p2p;

import owt.base.ActionCallback;

/**
 * Stand-in for OWT's SignalingChannelInterface (the OWT client is not rebuilt): the channel a
 * P2PClient reaches the signalling server and its peers through.
 */
public interface SignalingChannelInterface {
    interface SignalingChannelObserver {
        void onMessage(String peerId, String message);

        void onServerDisconnected();
    }

    void addObserver(SignalingChannelObserver observer);

    void removeObserver(SignalingChannelObserver observer);

    /** options is a JSON object with "host" (the server's URL) and "token". */
    void connect(String options, ActionCallback<String> callback);

    void disconnect();

    void sendMessage(String peerId, String message, ActionCallback<Void> callback);
}
