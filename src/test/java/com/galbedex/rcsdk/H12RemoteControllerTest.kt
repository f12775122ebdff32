/*
 * Drives RCSDKManager and KeyManager under Robolectric against an RcDevice that answers the H12
 * board protocol on DefaultConfig.hs1PortPath. Every test begins with connect, which sets the
 * device model and an optional package name before initSDK and connectToRC. The callback turns
 * connection events into strings on a queue that event reads with a five-second wait. tearDown
 * disconnects, switches main-thread callbacks off again and closes the device, so each test starts
 * from a fresh board and default SDK state.
 */
package com.galbedex.rcsdk

import android.content.ContextWrapper
import android.os.Looper
import com.galbedex.rcsdk.KeyCalls.action
import com.galbedex.rcsdk.KeyCalls.get
import com.galbedex.rcsdk.KeyCalls.idleMainLooper
import com.galbedex.rcsdk.KeyCalls.set
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.ReceiverBaudRate
import com.galbedex.rcsdk.common.airlink.ReceiverOptions
import com.galbedex.rcsdk.common.airlink.ReceiverOutMode
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.internal.InternalKey
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.key.RemoteControllerKey
import com.galbedex.rcsdk.request.DefaultConfig
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import rcdevice.RcDevice
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An H12 remote controller end to end: RCSDKManager and KeyManager against the RC board stand-in
 * on /dev/ttyHS1.
 */
@RunWith(RobolectricTestRunner::class)
class H12RemoteControllerTest {
    /**
     * Created fresh in setUp, so values written in one test never carry into another.
     */
    private lateinit var device: RcDevice
    /**
     * Filled by the callback, which may run on other threads, and drained by event, hence a
     * blocking queue.
     */
    private val events = LinkedBlockingQueue<String>()
    private val callback = object : SDKManagerCallBack {
        override fun onRcConnected() {
            // The thread name lets mainThreadCallbacksWaitForTheMainLooper tell which thread
            // delivered the callback.
            events.add("connected on ${Thread.currentThread().name}")
        }

        override fun onRcConnectFail(error: SkyException) {
            events.add("fail")
        }

        override fun onRcDisconnect() {
            events.add("disconnected")
        }
    }

    @Before
    fun setUp() {
        device = RcDevice(DefaultConfig.hs1PortPath)
    }

    @After
    fun tearDown() {
        RCSDKManager.disconnectRC()
        RCSDKManager.setMainThreadCallBack(false)
        device.close()
    }

    private fun connect(model: String = "H12", packageName: String? = null) {
        // Build.MODEL decides the device type: "X9" in unknownModelFailsToConnect yields UNKNOWN
        // and a failed connect.
        ShadowBuild.setModel(model)
        val app = RuntimeEnvironment.getApplication()
        // The wrapper overrides only the package name, so a test can connect as another app; with
        // null, the plain application is used.
        val context = packageName?.let {
            object : ContextWrapper(app) {
                override fun getPackageName() = it
            }
        } ?: app
        RCSDKManager.initSDK(context, callback)
        RCSDKManager.connectToRC()
    }

    /**
     * Returns null after five seconds with no event, so a missing callback fails an assertion
     * instead of hanging the test.
     */
    private fun event() = events.poll(5, TimeUnit.SECONDS)

    @Test
    fun connectsAndDisconnects() {
        connect()
        // startsWith, because the message also carries the delivering thread's name.
        assertTrue(event()!!.startsWith("connected"))
        assertEquals(DeviceType.H12, RCSDKManager.getDeviceType())
        RCSDKManager.disconnectRC()
        assertEquals("disconnected", event())
    }

    @Test
    fun unknownModelFailsToConnect() {
        connect("X9")
        assertEquals("fail", event())
        assertEquals(DeviceType.UNKNOWN, RCSDKManager.getDeviceType())
    }

    @Test
    fun mainThreadCallbacksWaitForTheMainLooper() {
        // With main-thread delivery, the callback is posted to the main looper, which runs only
        // when the test idles it.
        RCSDKManager.setMainThreadCallBack(true)
        connect()
        var deadline = System.currentTimeMillis() + 5000
        // Loops until an event arrives or five seconds pass, idling the main looper each round so
        // the posted callback can run.
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idleMainLooper(0)
        }
        // The expected text names the main looper's thread, proving the callback ran there and not
        // on the connecting thread.
        assertEquals("connected on ${Looper.getMainLooper().thread.name}", event())
    }

    @Test
    fun readsAndSetsRemoteControllerSettings() {
        connect()
        // Consumes the connected event so the requests below go to a connected board; later tests
        // do the same.
        event()
        assertNull(set(RemoteControllerKey.KeyControlMode, ControlMode.MODE4))
        // The board stores MODE4 as the number 4.
        assertEquals(4, device.controlMode)
        assertEquals(ControlMode.MODE4, get(RemoteControllerKey.KeyControlMode).getOrThrow())

        assertNull(set(RemoteControllerKey.KeyCoachMode, CoachMode.STUDENT))
        assertEquals(CoachMode.STUDENT, get(RemoteControllerKey.KeyCoachMode).getOrThrow())

        // A fresh board's memory reads as 64 zero bytes.
        assertArrayEquals(ByteArray(64), get(RemoteControllerKey.KeyCustomData).getOrThrow())
        assertNull(set(RemoteControllerKey.KeyCustomData, byteArrayOf(7, 8, 9)))
        // Exactly three bytes come back after writing three, not a padded 64-byte block.
        assertArrayEquals(byteArrayOf(7, 8, 9), get(RemoteControllerKey.KeyCustomData).getOrThrow())

        val h12Settings = get(RemoteControllerKey.KeyH12ChannelSettings).getOrThrow()
        // Edits one channel on the object just read, then writes the whole set back.
        h12Settings.channels[2].apply { max = 1900; reverse = true }
        assertNull(set(RemoteControllerKey.KeyH12ChannelSettings, h12Settings))
        get(RemoteControllerKey.KeyH12ChannelSettings).getOrThrow().channels[2].apply {
            assertEquals(1900, max)
            assertTrue(reverse)
        }

        val settings = get(RemoteControllerKey.KeyChannelSettings).getOrThrow()
        // All 16 channels of a fresh board report a middle of 1500.
        assertEquals(16, settings.channels.count { it.middle == 1500 })
        settings.channels[15].mapping = 3
        assertNull(set(RemoteControllerKey.KeyChannelSettings, settings))
        assertEquals(3, get(RemoteControllerKey.KeyChannelSettings).getOrThrow().channels[15].mapping)
    }

    @Test
    fun readsRemoteControllerValues() {
        connect()
        event()
        // Channels 1000, 1050, up to 1750, are set on the board and must read back unchanged.
        device.channels = IntArray(16) { 1000 + it * 50 }
        assertArrayEquals(device.channels, get(RemoteControllerKey.KeyChannels).getOrThrow())
        // Serial number, model and version are the board's fixed replies.
        assertEquals("H12RC0001", get(RemoteControllerKey.KeySerialNumber).getOrThrow())
        assertEquals("H12", get(RemoteControllerKey.KeyModel).getOrThrow())
        assertEquals("1.2", get(RemoteControllerKey.KeyVersion).getOrThrow())
    }

    @Test
    fun internalSerialNumberOnlyForAllowedPackages() {
        connect()
        event()
        // An app outside the allowed packages gets NotSupportedException for the internal key
        // instead of a value.
        assertTrue(get(InternalKey.keySerialNumber).exceptionOrNull() is NotSupportedException)
        RCSDKManager.disconnectRC()
        event()
        // Reconnects as com.galbedex.rctool, a package the SDK lets read the internal serial
        // number.
        connect(packageName = "com.galbedex.rctool")
        event()
        assertEquals("H12RC0001", get(InternalKey.keySerialNumber).getOrThrow())
    }

    @Test
    fun pairsWhenTheDroneWaits() {
        connect()
        event()
        assertNull(action(RemoteControllerKey.KeyRequestPairing))
        // device.events logs frames by direction and type; EE appearing both received and sent
        // shows the pairing request was answered.
        assertTrue(device.events.containsAll(listOf("rx EE", "tx EE")))
        device.pairable = false
        // With pairable off the board refuses, and the action returns an error whose message is
        // "ERROR".
        assertEquals("ERROR", action(RemoteControllerKey.KeyRequestPairing)?.message)
    }

    @Test
    fun readsAndSetsAirLinkValues() {
        connect()
        event()
        device.signalQuality = 64
        // KeyH12SignalQuality returns the board's value unchanged.
        assertEquals(64, get(AirLinkKey.KeyH12SignalQuality).getOrThrow())
        val options = ReceiverOptions(ReceiverBaudRate.B921600, ReceiverOutMode.PPM)
        assertNull(set(AirLinkKey.KeyReceiverOptions, options))
        assertEquals(options, get(AirLinkKey.KeyReceiverOptions).getOrThrow())
    }

    @Test
    fun requestsRunOneAtATimeInQueueOrder() {
        connect()
        event()
        val answers = LinkedBlockingQueue<Any>()
        // Three async reads are queued at once; the device log must show each request received and
        // answered before the next one goes out, in queue order.
        KeyCallsAsync.get(RemoteControllerKey.KeyControlMode, answers)
        KeyCallsAsync.get(RemoteControllerKey.KeyChannels, answers)
        KeyCallsAsync.get(RemoteControllerKey.KeyCoachMode, answers)
        assertTrue(answers.poll(5, TimeUnit.SECONDS) is ControlMode)
        assertTrue(answers.poll(5, TimeUnit.SECONDS) is IntArray)
        assertTrue(answers.poll(5, TimeUnit.SECONDS) is CoachMode)
        assertEquals(
            listOf("rx A4", "tx A4", "rx A3", "tx A3", "rx A8", "tx A8"),
            device.events.takeLast(6)
        )
    }

    @Test
    fun requestWithoutReplyTimesOutAndTheQueueMovesOn() {
        connect()
        event()
        // A silent board receives requests but never replies, so the first request gets no answer.
        device.silent = true
        val answers = LinkedBlockingQueue<Any>()
        KeyCallsAsync.get(RemoteControllerKey.KeyControlMode, answers)
        KeyCallsAsync.get(RemoteControllerKey.KeyCoachMode, answers)
        // Waits until the board has actually received the A4 request before replies resume, so
        // only that request goes unanswered.
        while (!device.events.contains("rx A4")) Thread.sleep(10)
        device.silent = false
        // Idling the main looper lets the request timeout fire; after it, the queued coach-mode
        // read is sent and answered.
        idleMainLooper(150)
        assertTrue(answers.poll(5, TimeUnit.SECONDS) is TimeoutException)
        assertTrue(answers.poll(5, TimeUnit.SECONDS) is CoachMode)
    }

    @Test
    fun refusedOperationsAndRepliesFail() {
        connect()
        event()
        // Channels are read-only and control mode cannot be listened to; both are refused with
        // NotSupportedException.
        assertTrue(set(RemoteControllerKey.KeyChannels, IntArray(16)) is NotSupportedException)
        assertTrue(KeyManager.listen(RemoteControllerKey.KeyControlMode) { _, _ -> } is NotSupportedException)
        // The board keeps at most 64 bytes and answers NO.
        assertEquals("ERROR", set(RemoteControllerKey.KeyCustomData, ByteArray(65))?.message)
    }

    @Test
    fun listenPollsAndReportsChangesUntilCancelled() {
        connect(packageName = "com.galbedex.rctool")
        event()
        val changes = LinkedBlockingQueue<Pair<String?, String>>()
        val listener = com.galbedex.rcsdk.common.callback.KeyListener<String> { old, new ->
            changes.add(old to new)
        }
        // A poll is due one timeout after the last reply (or the first query).
        fun nextChange(to: String): Pair<String?, String>? {
            // Up to 50 rounds of a 100 ms wait plus a 100 ms main-looper idle, about ten seconds,
            // returning the first change to the wanted value and skipping any others.
            for (i in 1..50) {
                changes.poll(100, TimeUnit.MILLISECONDS)?.let { if (it.second == to) return it }
                idleMainLooper(100)
            }
            return null
        }
        assertNull(KeyManager.listen(InternalKey.keySerialNumber, listener))
        // The first report has no old value.
        assertEquals(null to "H12RC0001", nextChange("H12RC0001"))
        device.serialNumber = "H12RC0002"
        // The next poll picks up the board's new serial and reports it as an old-to-new pair.
        assertEquals("H12RC0001" to "H12RC0002", nextChange("H12RC0002"))
        // The reply that reported it may still be rearming the poll.
        Thread.sleep(100)
        KeyManager.cancelListen(listener)
        changes.clear()
        // Counts the serial queries (B4) received so far; after cancelling, further idling must
        // add none.
        val polls = device.events.count { it == "rx B4" }
        idleMainLooper(500)
        Thread.sleep(200)
        assertEquals(polls, device.events.count { it == "rx B4" })
        // Nothing is reported after cancellation either.
        assertSame(null, changes.poll())

        // A key the device pushes (an empty query) is registered but never polled; an H12 has no
        // air-link channel to push KeySignalQuality, so its plug-in reads KeyH12SignalQuality.
        val received = device.events.size
        val signalListener = com.galbedex.rcsdk.common.callback.KeyListener<Int> { _, _ -> }
        assertNull(KeyManager.listen(AirLinkKey.KeySignalQuality, signalListener))
        idleMainLooper(1000)
        Thread.sleep(100)
        // The board received no frame at all while the pushed key was being listened to.
        assertEquals(received, device.events.size)
        KeyManager.cancelListen(signalListener)
    }
}
