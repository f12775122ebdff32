/*
 * Each test gets a new device, starts the shared plug-in instance on it and waits for the
 * connected log before acting; tearDown stops the plug-in before closing the device. Outcomes are
 * read from the UnityPlugin log tag and from UnityPlayer.messages, and they are polled because the
 * plug-in answers on other threads.
 */
package com.galbedex.rcsdkdemo

import com.galbedex.rcsdk.request.DefaultConfig
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import rcdevice.RcDevice

/**
 * The Unity plug-in as Unity calls it, on an H12 against the RC board stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class UnityPluginTest {
    private lateinit var device: RcDevice
    private val plugin = UnityPlugin.getInstance()

    @Before
    fun setUp() {
        device = RcDevice(DefaultConfig.hs1PortPath)
        ShadowBuild.setModel("H12")
        plugin.startListening(RuntimeEnvironment.getApplication())
        awaitLog("Data Transmission connected successfully")
    }

    @After
    fun tearDown() {
        plugin.stopListening()
        device.close()
    }

    private fun awaitLog(text: String) {
        // Polls every 20 ms for up to 5 s, then fails with the missing text instead of waiting
        // forever.
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowLog.getLogsForTag("UnityPlugin").none { it.msg.contains(text) }) {
            check(System.currentTimeMillis() < deadline) { "no log: $text" }
            Thread.sleep(20)
        }
    }

    @Test
    fun dataPipelineReceivesWhatTheDeviceSends() {
        device.sendRaw("hello".toByteArray())
        awaitLog("Data Transmission received data of length 5, data: hello")
    }

    @Test
    fun unknownControlModeThrowsAndSendsNothing() {
        assertThrows(IllegalArgumentException::class.java) { plugin.setControlMode("MODE9") }
        plugin.getControlMode()
        // After the rejected call the mode reads MODE2 and the device never saw A5, so the failed
        // set neither changed state nor sent a frame.
        awaitLog("Control mode: MODE2")
        assertFalse(device.events.contains("rx A5"))
    }

    @Test
    fun channelsReachUnity() {
        UnityPlayer.messages.clear()
        device.channels = IntArray(16) { 1100 + it }
        plugin.getChannels()
        awaitLog("Channels: ")
        val expected = device.channels.contentToString()
        // single() also checks that exactly one message went to Unity since clear().
        assertEquals(listOf("Canvas", "OnGetJoyStickValue", expected), UnityPlayer.messages.single().toList())
        assertEquals(expected, plugin.GetJoystickValues())
    }
}
