/*
 * Connects an OWT P2P client to a signaling server over Socket.IO and relays peer messages through
 * it. connect() reads the token and host from a JSON string and builds a URL carrying the encoded
 * token plus the client type and version. It then replaces any previous client and registers event
 * listeners before connecting. On each transport connection the token is emitted as
 * "authentication", and the server's "server-authenticated" event completes the pending
 * connectCallback with its payload. connectCallback is one-shot, since each listener that reports
 * on it clears it afterwards; incoming "owt-message" events fan out to all observers, and
 * sendMessage emits the same event.
 */
package com.lenovo.owtp2p4unity;

import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.p2p.OwtP2PError;
import owt.p2p.SignalingChannelInterface;

public class SocketSignalingChannel implements SignalingChannelInterface {
    private static final String TAG = "OWT-SocketClient";
    /**
     * One event name serves both directions: incoming peer messages and those sent by sendMessage.
     */
    private final String CLIENT_CHAT_TYPE = "owt-message";
    private final String SERVER_AUTHENTICATED = "server-authenticated";
    private final String FORCE_DISCONNECT = "server-disconnect";
    /**
     * Query fragments appended after the token, each beginning with "&".
     */
    private final String CLIENT_TYPE = "&clientType=";
    private final String CLIENT_TYPE_VALUE = "Android";
    private final String CLIENT_VERSION = "&clientVersion=";
    private final String CLIENT_VERSION_VALUE = "4.3";
    /**
     * Passed to Socket.IO as its reconnection limit, and compared against reconnectAttempts in
     * onConnectErrorCallback.
     */
    private final int MAX_RECONNECT_ATTEMPTS = 5;

    private Socket socketIOClient;
    /**
     * Already URL-encoded, and sent as it is in the authentication payload on every connection,
     * including reconnections.
     */
    private String token;
    private int reconnectAttempts = 0;
    /**
     * The pending result of connect(); it is set to null once reported, so the caller hears at
     * most one outcome.
     */
    private ActionCallback<String> connectCallback;

    private List<SignalingChannelObserver> signalingChannelObservers;

    SocketSignalingChannel() {
        signalingChannelObservers = new ArrayList<SignalingChannelObserver>();
    }

    @Override
    public void addObserver(SignalingChannelObserver observer) {
        // ArrayList allows duplicates, so an observer added twice is notified twice;
        // removeObserver removes one occurrence per call.
        signalingChannelObservers.add(observer);
    }

    @Override
    public void removeObserver(SignalingChannelObserver observer) {
        signalingChannelObservers.remove(observer);
    }

    @Override
    public void connect(String options, ActionCallback<String> callback) {
        try {
            connectCallback = callback;
            reconnectAttempts = 0;
            // A missing "token" or "host" throws JSONException, which is reported below as an
            // illegal argument.
            JSONObject obj = new JSONObject(options);
            token = URLEncoder.encode(obj.getString("token"), "UTF-8");
            // Example: host "H" and token "a b" give
            // "H?token=a+b&clientType=Android&clientVersion=4.3", because URLEncoder turns the
            // space into "+".
            String url = obj.getString("host") + "?token=" + token + CLIENT_TYPE + CLIENT_TYPE_VALUE + CLIENT_VERSION + CLIENT_VERSION_VALUE;
            // The full URL carries the token, so only the host is logged.
            Log.d(TAG, "connect url:" + obj.getString("host"));

            if (!isValid(url)) {
                callback.onFailure(new OwtError(OwtP2PError.P2P_CLIENT_ILLEGAL_ARGUMENT.value, "Invalid URL"));
                return;
            }

            IO.Options ioOption = new IO.Options();
            // forceNew gives this client its own manager instead of a cached one for the same URL.
            ioOption.forceNew = true;
            ioOption.reconnection = true;
            ioOption.reconnectionAttempts = MAX_RECONNECT_ATTEMPTS;
            ioOption.secure = true;

            // One default OkHttp client serves both the polling transport and the WebSocket.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient httpClient = builder.build();
            ioOption.callFactory = httpClient;
            ioOption.webSocketFactory = httpClient;

            // The former client is disconnected so that its reconnection attempts stop before the
            // field is replaced.
            if (socketIOClient != null) {
                Log.d(TAG, "stop reconnecting the former url");
                socketIOClient.disconnect();
            }
			
			// IO.socket throws URISyntaxException for a malformed URL, which is caught below.
			socketIOClient = IO.socket(url, ioOption);
            socketIOClient.on(Socket.EVENT_CONNECT, onConnectedCallback)
                    .on(Socket.EVENT_CONNECT_ERROR, onConnectErrorCallback)
                    .on(Socket.EVENT_ERROR, onErrorCallback)
                    .on(Socket.EVENT_RECONNECTING, onReconnectingCallback)
                    .on(CLIENT_CHAT_TYPE, onMessageCallback)
                    .on(SERVER_AUTHENTICATED, onServerAuthenticatedCallback)
                    .on(FORCE_DISCONNECT, onForceDisconnectCallback);
            // All listeners are registered before connect(), so no early event arrives without a
            // handler.
            socketIOClient.connect();
        } catch (JSONException jsonException) {
            if (callback != null)
                callback.onFailure(new OwtError(OwtP2PError.P2P_CLIENT_ILLEGAL_ARGUMENT.value, jsonException.getMessage()));
        } catch (URISyntaxException uriError) {
            if (callback != null)
                callback.onFailure(new OwtError(OwtP2PError.P2P_CLIENT_ILLEGAL_ARGUMENT.value, uriError.getMessage()));
        } catch (UnsupportedEncodingException codingError) {
            if (callback != null)
                callback.onFailure(new OwtError(OwtP2PError.P2P_CLIENT_ILLEGAL_ARGUMENT.value, codingError.getMessage()));
        }
    }

    private boolean isValid(String url) {
        // java.net.URL rejects a string without a known scheme such as http or https, which gives
        // false. getPort() is -1 when no port is written, which passes, while a port of 70000
        // fails the upper bound.
        boolean isValid = false;
        try {
            isValid = new URL(url).getPort() <= 65535;
        } catch (MalformedURLException ignore) {
        }
        return isValid;
    }

    private Emitter.Listener onConnectedCallback = args -> {
        Log.d(TAG, "onConnectedCallback");
        // A successful connection resets the count that onConnectErrorCallback compares to the
        // limit.
        reconnectAttempts = 0;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            socketIOClient.emit("authentication", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    // An ack with any arguments counts as a failure and an empty one as passed;
                    // success for connect() is reported later, by onServerAuthenticatedCallback.
                    if (args == null || args.length != 0) {
                        if (connectCallback != null) {
                            connectCallback.onFailure(
                                    new OwtError("Failed to send authentication."));
                            connectCallback = null;
                        }
                    } else {
                        Log.d(TAG, "Authentication passed");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };

    private Emitter.Listener onConnectErrorCallback = args -> {
        Log.d(TAG, "onConnectErrorCallback");
        // reconnectAttempts is raised by onReconnectingCallback and restarts at zero on connect()
        // and on each connection. Once it reaches the limit, a pending connect gets one failure
        // and is cleared. If no connect is pending, observers are told of the disconnect instead.
        // Either way the counter restarts at zero.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            if (connectCallback != null) {
                connectCallback.onFailure(new OwtError(
                        OwtP2PError.P2P_CONN_SERVER_UNKNOWN.value, "connect failed"));
                connectCallback = null;
            } else {
                for (SignalingChannelObserver observer : signalingChannelObservers) {
                    observer.onServerDisconnected();
                }
            }
            reconnectAttempts = 0;
        }
    };

    private Emitter.Listener onErrorCallback = args -> {
        Log.d(TAG, "onErrorCallback");
        // Errors are reported only while connect() is pending; later ones are just logged. An
        // all-digit first argument such as "123" is mapped through OwtP2PError.get(123) to a code,
        // while other text such as "timeout" becomes the message.
        if (connectCallback != null) {
            Pattern pattern = Pattern.compile("[0-9]+");
            Matcher isNum = pattern.matcher(args[0].toString());
            if (isNum.matches()) {
                connectCallback.onFailure(new OwtError(
                        OwtP2PError.get(Integer.parseInt(args[0].toString())).value, "Server error"));
            } else {
                connectCallback.onFailure(new OwtError(args[0].toString()));
            }
            connectCallback = null;
        }
    };

    private Emitter.Listener onReconnectingCallback = (args) -> {
        Log.d(TAG, "onReconnectingCallback");
        // Raised once per reconnection attempt; onConnectErrorCallback compares it to the limit.
        reconnectAttempts++;
    };

    /**
     * Registered only by disconnect() and onForceDisconnectCallback, so an ordinary transport drop
     * does not reach observers through this listener.
     */
    private Emitter.Listener onDisconnectCallback = args -> {
        Log.d(TAG, "onDisconnectCallback");
        for (SignalingChannelObserver observer : signalingChannelObservers) observer.onServerDisconnected();
    };

    private Emitter.Listener onServerAuthenticatedCallback = args -> {
        Log.d(TAG, "onServerAuthenticatedCallback");
        if (connectCallback != null) {
            // The payload's string form is the success result handed to the caller of connect().
            connectCallback.onSuccess(args[0].toString());
            connectCallback = null;
        }
    };

    private Emitter.Listener onForceDisconnectCallback = args -> {
        Log.d(TAG, "onForceDisconnectCallback");
        if (socketIOClient != null) {
            // Turning off reconnection makes the coming disconnect final, and the disconnect
            // listener attached just before it lets observers hear it.
            socketIOClient.on(Socket.EVENT_DISCONNECT, onDisconnectCallback);
            socketIOClient.io().reconnection(false);
        }
    };

    private Emitter.Listener onMessageCallback = args -> {
        Log.d(TAG, "onMessageCallback " + args[0].toString());
        // The payload must be a JSONObject with "from" and "data". A missing key is caught per
        // observer, so each observer is still tried.
        JSONObject jsonObject= (JSONObject)args[0];
        for (SignalingChannelObserver observer : signalingChannelObservers) {
            try {
                observer.onMessage(jsonObject.getString("from"), jsonObject.getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void disconnect() {
        if (socketIOClient != null) {
            Log.d(TAG, "Socket IO Disconnect.");
            // The disconnect listener is attached before disconnecting so observers hear
            // onServerDisconnected. Clearing the field makes sendMessage fail until connect()
            // runs again.
            socketIOClient.on(Socket.EVENT_DISCONNECT, onDisconnectCallback);
            socketIOClient.disconnect();
            socketIOClient = null;
        }
    }

    @Override
    public void sendMessage(String to, String message, ActionCallback<Void> callback) {
        // With no socket, the callback fails at once.
        if (socketIOClient == null) {
            Log.d(TAG, "socketIOClient is not established.");
            if (callback != null) callback.onFailure(new OwtError("Failed to send message."));
            return;
        }
        Log.d(TAG, "sendMessage " + message);
        // The payload matches what onMessageCallback expects: "to" names the peer and "data"
        // carries the message.
        JSONObject jsonObject= new JSONObject();
        try {
            jsonObject.put("to", to);
            jsonObject.put("data", message);
            socketIOClient.emit(CLIENT_CHAT_TYPE, jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    // Same ack rule as for authentication: any arguments mean failure, and none
                    // mean success.
                    if (args == null || args.length != 0) {
                        if (callback != null)
                            callback.onFailure(new OwtError("Failed to send message."));
                    } else if (callback != null) callback.onSuccess(null);
                }
            });
        } catch (JSONException e) {
            // A JSON error is only printed, and the callback is never called.
            e.printStackTrace();
        }
    }
}
