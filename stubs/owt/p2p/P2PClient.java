package owt.p2p;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.OwtError;

/**
 * Stand-in for OWT's P2PClient (the OWT client and the media stack are not rebuilt). Connecting,
 * disconnecting and every word to a peer go through the signalling channel, a message to a peer
 * being {"type":..,"data":..}, so the signalling server decides what arrives:
 * - publish sends "chat-stream-added" with the stream's id and succeeds once the server has taken
 *   the message; Publication.stop sends "chat-stream-ended" with the id, stop(peer) "chat-closed".
 * - a peer that is allowed and gets "chat-stream-added" makes a RemoteStream and tells the
 *   observers; it ends on "chat-stream-ended" with its id or on "chat-closed". Messages from peers
 *   that are not allowed are dropped.
 * Media does not cross a network here: the remote stream takes its frames from the published
 * stream, found by its id among the streams published in this process.
 */
public class P2PClient {
    private static final String TAG = "P2PClient";

    public interface P2PClientObserver {
        void onServerDisconnected();

        void onStreamAdded(RemoteStream remoteStream);

        void onDataReceived(String peerId, String message);
    }

    /** Streams published by any client in this process, by id: what carries the media here. */
    private static final Map<String, LocalStream> publishedStreams = new ConcurrentHashMap<>();

    private final SignalingChannelInterface signalingChannel;
    private final List<P2PClientObserver> observers = new CopyOnWriteArrayList<>();
    private final Set<String> allowedRemotePeers = ConcurrentHashMap.newKeySet();
    private final List<RemoteStream> remoteStreams = new CopyOnWriteArrayList<>();

    public P2PClient(P2PClientConfiguration configuration,
            SignalingChannelInterface signalingChannel) {
        this.signalingChannel = signalingChannel;
        signalingChannel.addObserver(new SignalingChannelInterface.SignalingChannelObserver() {
            @Override
            public void onMessage(String peerId, String message) {
                P2PClient.this.onMessage(peerId, message);
            }

            @Override
            public void onServerDisconnected() {
                for (P2PClientObserver observer : observers) {
                    observer.onServerDisconnected();
                }
            }
        });
    }

    public void addObserver(P2PClientObserver observer) {
        observers.add(observer);
    }

    public void addAllowedRemotePeer(String peerId) {
        allowedRemotePeers.add(peerId);
    }

    /** options is a JSON object with "host" and "token"; success carries the server's answer. */
    public void connect(String options, ActionCallback<String> callback) {
        signalingChannel.connect(options, callback);
    }

    public void disconnect() {
        signalingChannel.disconnect();
    }

    public void publish(String peerId, LocalStream stream, ActionCallback<Publication> callback) {
        publishedStreams.put(stream.id(), stream);
        send(peerId, "chat-stream-added", stream.id(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(new Publication(P2PClient.this, peerId, stream.id()));
            }

            @Override
            public void onFailure(OwtError error) {
                publishedStreams.remove(stream.id());
                callback.onFailure(error);
            }
        });
    }

    /** Ends the session with a peer: every stream published to it ends there. */
    public void stop(String peerId) {
        send(peerId, "chat-closed", "", null);
    }

    void unpublish(String peerId, String streamId) {
        publishedStreams.remove(streamId);
        send(peerId, "chat-stream-ended", streamId, null);
    }

    private void send(String peerId, String type, String data, ActionCallback<Void> callback) {
        JSONObject message = new JSONObject(Map.of("type", type, "data", data));
        signalingChannel.sendMessage(peerId, message.toString(), callback);
    }

    private void onMessage(String peerId, String message) {
        if (!allowedRemotePeers.contains(peerId)) {
            Log.d(TAG, "message from a peer that is not allowed: " + peerId);
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            String type = json.getString("type");
            String data = json.getString("data");
            if (type.equals("chat-stream-added")) {
                LocalStream source = publishedStreams.get(data);
                if (source == null) {
                    return;
                }
                RemoteStream remoteStream = new RemoteStream(data, peerId, source);
                remoteStreams.add(remoteStream);
                for (P2PClientObserver observer : observers) {
                    observer.onStreamAdded(remoteStream);
                }
            } else if (type.equals("chat-stream-ended") || type.equals("chat-closed")) {
                for (RemoteStream remoteStream : remoteStreams) {
                    if (remoteStream.origin.equals(peerId)
                            && (type.equals("chat-closed") || remoteStream.id().equals(data))) {
                        remoteStreams.remove(remoteStream);
                        remoteStream.end();
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "message that is not a JSON object: " + message);
        }
    }
}
