/*
 * Runs a netty-socketio server inside the test process. init registers the handlers and starts
 * listening, so a constructed server is ready at once, and close stops it. The authentication
 * event stores each client in peers under its id, owt-message looks the recipient up there, and a
 * disconnect removes the entry.
 */
package com.lenovo.owtp2p4unity

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/**
 * The signalling server the video bridge connects to: Socket.IO over Engine.IO 3 (netty-socketio)
 * on a loopback port, a free one unless given.
 * - "authentication" {token}: the token is the client's id. An empty id or one already connected
 *   is refused (the ack carries an error); otherwise "server-authenticated" {uid} goes out first,
 *   then an empty ack.
 * - "owt-message" {to, data} is relayed to the connected client `to` as {from, data}, with an
 *   empty ack; to a client that is not connected it is refused (the ack carries 2201).
 * - kick(uid) sends "server-disconnect" and closes that client's connection.
 */
class SignalingServer(private val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    val url = "http://127.0.0.1:$port"
    val peers = ConcurrentHashMap<String, SocketIOClient>()
    private val server = SocketIOServer(Configuration().also {
        it.hostname = "127.0.0.1"
        it.port = port
    })

    init {
        server.addEventListener("authentication", Map::class.java) { client, data, ack ->
            val uid = URLDecoder.decode(data["token"] as? String ?: "", "UTF-8")
            // A missing or non-string token becomes empty and is refused. putIfAbsent checks and
            // claims the id in one step, so two clients racing for one id cannot both get it.
            if (uid.isEmpty() || peers.putIfAbsent(uid, client) != null) {
                ack.sendAckData("authentication failed")
            } else {
                client.set("uid", uid)
                // The event is sent ahead of the ack, so the client has its uid by the time
                // authentication completes.
                client.sendEvent("server-authenticated", mapOf("uid" to uid))
                ack.sendAckData()
            }
        }
        server.addEventListener("owt-message", Map::class.java) { client, data, ack ->
            val from = client.get<String>("uid")
            val to = peers[data["to"]]
            // A sender that never authenticated has no uid and is refused like an unknown
            // recipient.
            if (from == null || to == null) {
                ack.sendAckData(2201)
            } else {
                to.sendEvent("owt-message", mapOf("from" to from, "data" to data["data"]))
                ack.sendAckData()
            }
        }
        // remove(key, value) drops the entry only while it still maps to this client, so a stale
        // disconnect cannot evict a newer client under the same id.
        server.addDisconnectListener { client -> client.get<String>("uid")?.let { peers.remove(it, client) } }
        server.start()
    }

    fun kick(uid: String) {
        peers[uid]?.run {
            sendEvent("server-disconnect")
            disconnect()
        }
    }

    override fun close() = server.stop()
}
