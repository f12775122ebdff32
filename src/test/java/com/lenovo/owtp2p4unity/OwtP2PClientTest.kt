/*
 * Exercises the video bridge client against a real Socket.IO server on loopback. JUnit makes a new
 * instance for each test, so each test has its own server and the peers it made, and tearDown
 * disconnects every peer before stopping the server. Each Peer turns client callbacks into short
 * strings in a blocking queue, and next() reads them in arrival order. Delivered frames are
 * checked through the Canvas OnGetRemoteFrame entries in UnityPlayer.messages and through bob's
 * remote plane arrays. Because bob's renderer attaches only once the stream arrives, frames are
 * pushed in a loop until one gets through.
 */
package com.lenovo.owtp2p4unity

import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Environment
import com.galbedex.rcsdk.standin.ShadowYuvImage
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The video bridge as Unity drives it, against a signalling server on loopback; two clients, alice
 * and bob, where a peer is needed.
 */
@RunWith(RobolectricTestRunner::class)
class OwtP2PClientTest {
    private val server = SignalingServer()
    private val peers = mutableListOf<Peer>()

    @After
    fun tearDown() {
        peers.forEach { it.client.disconnect() }
        server.close()
    }

    @Test
    fun connectAuthenticatesAndReportsFailures() {
        assertEquals("connected {\"uid\":\"alice\"}", peer().connect("alice"))
        // The server refuses an id that is already connected.
        assertEquals("connect failed: Failed to send authentication.", peer().connect("alice"))
        assertEquals("connect failed: Invalid URL", peer().connect("bob", "127.0.0.1:1"))
        // Nobody listens: the failure comes once the 5 reconnection attempts have failed.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Binding port 0 and closing the socket at once yields a port that was just free, where
        // nothing listens, so every attempt is refused.
        assertEquals("connect failed: connect failed", peer().connect("bob", "http://127.0.0.1:$closedPort"))
    }

    @Test
    fun eachConnectHasItsOwnReconnectionAttempts() {
        val alice = peer()
        // Nobody listens for the first 6 s, which takes 3 or more reconnection attempts; the 5
        // attempts last at least 12.5 s, so alice gets through, the second time too.
        repeat(2) {
            // A fresh free port is used each round, so the second connect cannot fall back on the
            // first round's server, which use has already stopped.
            val port = ServerSocket(0).use { it.localPort }
            alice.client.connect("http://127.0.0.1:$port", "alice")
            Thread.sleep(6000)
            // The server comes up on the port alice keeps retrying, and next() reads the success
            // of that same connect.
            SignalingServer(port).use { assertEquals("connected {\"uid\":\"alice\"}", alice.next()) }
        }
    }

    @Test
    fun serverAndOwnDisconnectsAreReported() {
        val (alice, bob) = connectedPair()
        server.kick("alice")
        assertEquals("server disconnected", alice.next())
        bob.client.disconnect()
        // A client's own disconnect comes through the same callback as a kick.
        assertEquals("server disconnected", bob.next())
        // The server's disconnect listener drops both ids once their sockets close, and waitFor
        // allows up to 5 s for that.
        assertTrue(waitFor { server.peers.isEmpty() })
    }

    @Test
    fun publishReachesOnlyAConnectedPeerUntilUnpublished() {
        // Registers a back-facing camera 0 with Robolectric, so the rear camera asked for below
        // exists.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val (alice, _) = connectedPair()
        // The rear camera, to a peer the server does not know.
        alice.client.publish("carol", true, false)
        assertEquals("publish failed: Failed to send message.", alice.next())
        alice.client.publish("bob", true, true)
        assertEquals("published", alice.next())
        val frame = ByteArray(12)
        pushUntilSeen(alice, frame)
        alice.client.unPublish()
        // Takes the count of frames seen so far, then pushes once more after unPublish; the count
        // must stay the same.
        val seen = remoteFrames().size
        alice.client.exVirtualCapturer.updateImageBuffer(frame, 4, 2, 0)
        assertEquals(seen, remoteFrames().size)
    }

    @Test
    fun framesFromTheVirtualCapturerReachThePeer() {
        val (alice, bob) = publishingPair()
        // 4x2 I420: Y 1..8, U 9 10, V 11 12.
        pushUntilSeen(alice, ByteArray(12) { (it + 1).toByte() })
        assertEquals("{\"width\":4,\"height\":2}", remoteFrames().last())
        assertArrayEquals(ByteArray(8) { (it + 1).toByte() }, bob.client.remoteFrameY)
        assertArrayEquals(byteArrayOf(9, 10), bob.client.remoteFrameU)
        assertArrayEquals(byteArrayOf(11, 12), bob.client.remoteFrameV)
        // remoteFrameUV interleaves V and U byte by byte, V first, as NV21 does.
        assertArrayEquals(byteArrayOf(11, 9, 12, 10), bob.client.remoteFrameUV)
        // 5x3 has 3x2 chroma planes (VirtualVideoCapturer fills w*h/4 = 3 bytes of each): V comes
        // after the whole U plane.
        alice.client.exVirtualCapturer.updateImageBuffer(ByteArray(21) { (it + 1).toByte() }, 5, 3, 0)
        assertEquals("{\"width\":5,\"height\":3}", remoteFrames().last())
        // w*h/4 = 15/4 = 3, so only three bytes of each 6-byte chroma plane are filled, from input
        // bytes 16-18 and 19-21, and the rest read 0.
        assertArrayEquals(byteArrayOf(16, 17, 18, 0, 0, 0), bob.client.remoteFrameU)
        assertArrayEquals(byteArrayOf(19, 20, 21, 0, 0, 0), bob.client.remoteFrameV)
    }

    @Test
    @Config(shadows = [ShadowYuvImage::class])
    fun screenShotAndRecordingGoToDownloads() {
        val (alice, bob) = publishingPair()
        // 4x3 has 2x2 chroma planes (rounded up), a VU plane of 8 bytes.
        val frame = ByteArray(18) { (it * 12).toByte() }
        // The 18 bytes are 12 Y plus w*h/4 = 3 bytes each of U and V, and steps of 12 keep all 18
        // values distinct.
        pushUntilSeen(alice, frame, 4, 3)
        bob.client.ScreenShot()
        bob.client.StartRecoder(1000, 4, 3, 30)
        repeat(3) { alice.client.exVirtualCapturer.updateImageBuffer(frame, 4, 3, 0) }
        bob.client.StopRecoder()

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // single() fails unless the screenshot left exactly one JPEG.
        val jpeg = downloads.listFiles { f -> f.name.endsWith(".jpeg") }!!.single()
        val bitmap = BitmapFactory.decodeFile(jpeg.path)
        assertEquals(4 to 3, bitmap.width to bitmap.height)
        // Robolectric's codec passes NV12 through and its muxer writes the samples: the first
        // frame only brings the output format, so two of the three frames are in the file.
        val nv12 = frame.copyOf(12) + byteArrayOf(frame[12], frame[15], frame[13], frame[16], frame[14], frame[17], 0, 0)
        // NV12 pairs U then V: U bytes 12-14 go with V bytes 15-17, and the fourth pair, which the
        // frame lacks, is zeros.
        assertArrayEquals(nv12 + nv12, File(downloads, "testVideo.mp4").readBytes())
    }

    private fun peer() = Peer().also { peers.add(it) }

    private fun connectedPair(): Pair<Peer, Peer> {
        val alice = peer()
        assertEquals("connected {\"uid\":\"alice\"}", alice.connect("alice"))
        val bob = peer()
        assertEquals("connected {\"uid\":\"bob\"}", bob.connect("bob"))
        bob.client.addAllowedRemotePeer("alice")
        bob.client.setRemoteRenderer()
        bob.client.setUnityActive(true)
        return alice to bob
    }

    private fun publishingPair() = connectedPair().also { (alice, _) ->
        alice.client.publish("bob", true, true)
        assertEquals("published", alice.next())
    }

    /**
     * Each message is object, method, argument; this keeps the arguments of remote-frame messages
     * in arrival order.
     */
    private fun remoteFrames() = UnityPlayer.messages.filter { it[0] == "Canvas" && it[1] == "OnGetRemoteFrame" }.map { it[2] }

    /** bob attaches his renderer once the stream has arrived: push until a frame gets through. */
    private fun pushUntilSeen(from: Peer, frame: ByteArray, width: Int = 4, height: Int = 2) {
        // Old messages are cleared first, so only a frame from this loop counts.
        UnityPlayer.messages.clear()
        assertTrue(waitFor {
            from.client.exVirtualCapturer.updateImageBuffer(frame, width, height, 0)
            remoteFrames().isNotEmpty()
        })
    }

    /**
     * Makes up to 100 checks 50 ms apart, about 5 s, and returns false instead of throwing so that
     * callers assert on it.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Drives one OwtP2PClient as Unity does and records its events. */
    inner class Peer : OwtP2PClient.ClientEvents {
        /**
         * Callback threads fill this queue and next() drains it, so a blocking queue hands the
         * events across threads.
         */
        private val events = LinkedBlockingQueue<String>()
        val client = OwtP2PClient().apply {
            addIceServer("stun:127.0.0.1:3478", "", "")
            init(RuntimeEnvironment.getApplication(), "H264", 1000, 4, 2, 30)
            setEventsCallback(this@Peer)
        }

        fun connect(id: String, url: String = server.url): String? {
            client.connect(url, id)
            return next()
        }

        /**
         * 40 s covers a connect that fails only after its reconnection attempts; null means no
         * event came.
         */
        fun next(): String? = events.poll(40, TimeUnit.SECONDS)

        override fun onConnectSuccess(valueString: String) = events.put("connected $valueString")
        override fun onConnectFailed(errorMessage: String) = events.put("connect failed: $errorMessage")
        override fun onPublishSuccess() = events.put("published")
        override fun onPublishFailed(errorMessage: String) = events.put("publish failed: $errorMessage")
        override fun onServerDisconnected() = events.put("server disconnected")
    }
}
