package owt.p2p;

/**
 * Stand-in for OWT's P2P Publication (the OWT client is not rebuilt): one local stream published
 * to one peer. stop() tells the peer that the stream has ended.
 */
public class Publication {
    private final P2PClient client;
    private final String peerId;
    private final String streamId;

    Publication(P2PClient client, String peerId, String streamId) {
        this.client = client;
        this.peerId = peerId;
        this.streamId = streamId;
    }

    public void stop() {
        client.unpublish(peerId, streamId);
    }
}
