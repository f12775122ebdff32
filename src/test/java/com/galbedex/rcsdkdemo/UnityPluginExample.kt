/*
 * Runs both plug-ins end to end as a hand-run demo that prints instead of asserting. The RC flow
 * starts listening, pairs, sets and reads the mode, reads channels, joystick values and signal
 * quality, and then stops. The video flow connects two clients, lets bob accept alice's stream,
 * pushes three frames from alice and prints what bob received. A pause() after each step lets
 * main-looper callbacks and background threads finish before the next call, and use closes the
 * device or server even if a step throws.
 */
package com.galbedex.rcsdkdemo

import android.os.Looper
import com.galbedex.rcsdk.request.DefaultConfig
import com.lenovo.owtp2p4unity.OwtP2PClient
import com.lenovo.owtp2p4unity.SignalingServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import rcdevice.RcDevice

/**
 * Does Unity's part for the plug-ins and prints what comes back (their log and each
 * UnitySendMessage): the RC plug-in on an H12 whose RC board is the stand-in on /dev/ttyHS1, and
 * the video bridge between two players on a signalling server on loopback. Not part of the test
 * run; start it with `mvn -B test -Dtest=UnityPluginExample#run` or `...#videoBridge`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityPluginExample {
    @Test
    fun run() {
        // The device exists before startListening and is closed only after stopListening, so the
        // whole plug-in session runs against it.
        RcDevice(DefaultConfig.hs1PortPath).use {
            ShadowBuild.setModel("H12")
            ShadowLog.stream = System.out
            val plugin = UnityPlugin.getInstance()
            plugin.startListening(RuntimeEnvironment.getApplication())
            pause()
            plugin.pairRC()
            pause()
            plugin.setControlMode("MODE1")
            plugin.getControlMode()
            plugin.getChannels()
            pause()
            println("GetJoystickValues: " + plugin.GetJoystickValues())
            plugin.getSignalQuality()
            pause()
            plugin.stopListening()
            pause()
        }
    }

    @Test
    fun videoBridge() {
        SignalingServer().use { server ->
            val events = object : OwtP2PClient.ClientEvents {
                override fun onConnectSuccess(valueString: String) = println("onConnectSuccess $valueString")
                override fun onConnectFailed(errorMessage: String) = println("onConnectFailed $errorMessage")
                override fun onPublishSuccess() = println("onPublishSuccess")
                override fun onPublishFailed(errorMessage: String) = println("onPublishFailed $errorMessage")
                override fun onServerDisconnected() = println("onServerDisconnected")
            }
            // Both clients share one events object, so a printed line does not tell which client
            // it came from.
            val (alice, bob) = listOf("alice", "bob").map { id ->
                OwtP2PClient().apply {
                    init(RuntimeEnvironment.getApplication(), "H264", 1000, 4, 2, 30)
                    setEventsCallback(events)
                    connect(server.url, id)
                }
            }
            pause()
            // Before alice publishes to him, bob allows her, attaches his renderer and turns on
            // delivery to Unity.
            bob.addAllowedRemotePeer("alice")
            bob.setRemoteRenderer()
            bob.setUnityActive(true)
            alice.publish("bob", true, true)
            pause()
            // Unity pushes its camera's I420 frames into the virtual capturer.
            repeat(3) {
                // 12 bytes make one 4x2 I420 frame (8 Y, 2 U and 2 V), and adding the round number
                // makes each frame differ.
                alice.exVirtualCapturer.updateImageBuffer(ByteArray(12) { i -> (i + it).toByte() }, 4, 2, 0)
                pause()
            }
            println("bob's remote Y plane: " + bob.remoteFrameY?.contentToString())
            alice.unPublish()
            listOf(alice, bob).forEach { it.disconnect() }
            pause()
        }
    }

    /** Unity's frames go on while the plug-in works: the main looper keeps running. */
    private fun pause() {
        // Twenty rounds of 25 ms give about half a second, and the main looper is drained after
        // each sleep.
        repeat(20) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
