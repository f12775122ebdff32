/*
 * Drives an H30 remote controller end to end through RCSDKManager and KeyManager. It checks both
 * the SDK's answers and what the H30Rc device recorded: AT commands on its ports, radio commands,
 * sky link traffic and RC board values. Each test first calls the base class's connect, which
 * waits for the connected event. It then acts through KeyCalls or KeyManager and polls the device
 * with waitUntil, because the device fills its records on other threads. Handshake timeouts fire
 * only when a test moves the main looper's clock past H30KeyManager.TIMEOUT_MS with
 * idleMainLooper.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.KeyCalls.action
import com.galbedex.rcsdk.KeyCalls.get
import com.galbedex.rcsdk.KeyCalls.idleMainLooper
import com.galbedex.rcsdk.KeyCalls.set
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.H30UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRateValue
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.key.RemoteControllerKey
import com.galbedex.rcsdk.link2.H30KeyManager
import com.galbedex.rcsdk.request.DefaultConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rcdevice.H30Rc
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An H30 remote controller: RCSDKManager and KeyManager against the H30 hardware stand-in (RC
 * board and radio on pseudo-terminals, the sky link over UDP, the radio's AT ports over TCP).
 */
class H30RemoteControllerTest : RadioControllerTest<H30Rc>("H30") {
    /**
     * The base class calls this in setUp, and only after it has set the device host property, so
     * each test gets a new device at that address.
     */
    override fun makeDevice() = H30Rc()

    @Test
    fun connectsAndDisconnects() {
        connect()
        assertEquals(DeviceType.H30, RCSDKManager.getDeviceType())
        // Both AT ports are set up: authorized, reports on, link status on.
        waitUntil { device.portCommands.count { it == "at^dlks=1" } == 2 }
        assertTrue(device.portCommands.containsAll(listOf("at^dapr=1", "at^drpr=1")))
        RCSDKManager.disconnectRC()
        // disconnectRC must give exactly one disconnected event. The poll below shows that no
        // further callback follows within 300 ms.
        assertEquals("disconnected", event())
        // Each port's reports are turned off where they were turned on.
        waitUntil { device.portCommands.containsAll(listOf("at^dapr=0", "at^drpr=0")) && device.reporting.none { it } }
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun pairsThroughTheKeyHandshake() {
        connect()
        device.air.pairable = true
        val oldKey = device.air.key
        // action blocks for up to 10 seconds and returns null on success, so the whole handshake
        // is over by the time the asserts below run.
        assertNull(action(RemoteControllerKey.KeyRequestPairing))
        // The air unit took the key the SDK made over the sky link, and the radio links with it.
        val key = device.air.key
        assertNotEquals(oldKey, key)
        assertTrue(device.radio.linked)
        val default = "AT^DAPI=\"${DefaultConfig.defaultLinkKey}\""
        // Ten commands are expected: five for the first pass with the default key and five for the
        // new key. Waiting on the count keeps the comparison off a list that is still growing.
        waitUntil { device.radio.commands.size == 10 }
        // Order matters here: each key write is wrapped in AT+cfun=0 and AT+cfun=1, and reports
        // are turned off with AT^DAPR=0 before the second key goes in.
        assertEquals(
            listOf(
                "AT^DAPI?", "AT+cfun=0", default, "AT+cfun=1", "AT^DAPR=1",
                "AT^DAPR=0", "AT+cfun=0", "AT^DAPI=\"$key\"", "AT+cfun=1", "AT^DAPR=1"
            ),
            device.radio.commands
        )
    }

    @Test
    fun pairingTimesOutWhenNoDroneTakesTheKey() {
        connect()
        val result = LinkedBlockingQueue<Any>()
        // The callback passes null on success, and LinkedBlockingQueue refuses null, so a null
        // becomes "success".
        KeyManager.action(RemoteControllerKey.KeyRequestPairing) { result.add(it ?: "success") }
        // The radio is back on with the default key, which no drone listens with.
        waitUntil { "AT^DAPR=1" in device.radio.commands }
        // No result may come before the looper is idled, which shows that only the timeout ends
        // the wait.
        assertNull(result.poll(200, TimeUnit.MILLISECONDS))
        // Under Robolectric the main looper's clock stands still, so without this the pairing
        // timeout would never fire.
        idleMainLooper(H30KeyManager.TIMEOUT_MS)
        assertTrue(result.poll(5, TimeUnit.SECONDS) is TimeoutException)
        assertTrue(device.sky.events.isEmpty())
    }

    @Test
    fun keyPacketsStopWhenTheHandshakeTimesOut() {
        connect()
        // A drone links with the default key, but nothing answers the key packets on the sky link.
        device.air.pairable = true
        // Closing the device's sky endpoint frees its address and port, so this test's own socket
        // can take them and receive key packets without answering.
        device.sky.close()
        DatagramSocket(null).use { sky ->
            sky.reuseAddress = true
            sky.bind(InetSocketAddress(DefaultConfig.h30SkyLinkAddress, DefaultConfig.h30SkyLinkPort))
            sky.soTimeout = 5000
            val packet = DatagramPacket(ByteArray(256), 256)
            val result = LinkedBlockingQueue<Any>()
            KeyManager.action(RemoteControllerKey.KeyRequestPairing) { result.add(it ?: "success") }
            // Blocks until the first key packet arrives, which shows the handshake started, or
            // throws after 5 seconds.
            sky.receive(packet)
            idleMainLooper(H30KeyManager.TIMEOUT_MS)
            assertTrue(result.poll(5, TimeUnit.SECONDS) is TimeoutException)
            // With a 300 ms timeout, the loop below drains the packets already sent and ends once
            // 300 ms pass with none.
            sky.soTimeout = 300
            while (runCatching { sky.receive(packet) }.isSuccess) continue
            // Moves the clock six more seconds after the timeout; any key packet still being sent
            // would be caught by the receive below.
            idleMainLooper(6000)
            assertTrue(runCatching { sky.receive(packet) }.isFailure)
        }
    }

    @Test
    fun signalQualityFollowsTheRadioReports() {
        connect()
        val signal = LinkedBlockingQueue<Int>()
        val h30Signal = LinkedBlockingQueue<Int>()
        val listener = KeyListener<Int> { _, value -> signal.add(value) }
        val h30Listener = KeyListener<Int> { _, value -> h30Signal.add(value) }
        // listen returns null when the listener was registered.
        assertNull(KeyManager.listen(AirLinkKey.KeySignalQuality, listener))
        @Suppress("DEPRECATION")
        assertNull(KeyManager.listen(AirLinkKey.KeyH30SignalQuality, h30Listener))
        try {
            // The RC-side paths read -100 and -110 dBm: 100 - 100 * sqrt((105 - 96) / 34) = 48.
            assertEquals(48, signal.next(48))
            assertEquals(48, h30Signal.next(48))
            // Switching the radio off must drive both keys, the current one and the deprecated
            // one, to 0.
            device.radio.on = false
            assertEquals(0, signal.next(0))
            assertEquals(0, h30Signal.next(0))
        } finally {
            // Cancelling in finally keeps a failed assert from leaving listeners registered with
            // KeyManager for later tests.
            KeyManager.cancelListen(listener)
            KeyManager.cancelListen(h30Listener)
        }
    }

    @Test
    fun readsAndSetsUartBaudRates() {
        connect()
        // These are the device's starting rates; the first get must match both exactly.
        val rates = H30UartBaudRate(H30UartBaudRateValue.B57600, H30UartBaudRateValue.B115200)
        assertEquals(rates, get(AirLinkKey.KeyH30UartBaudRate).getOrThrow())
        // The same object is changed and sent back, so the next get must show B460800 on uart1
        // while uart0 keeps B57600.
        rates.uart1 = H30UartBaudRateValue.B460800
        assertNull(set(AirLinkKey.KeyH30UartBaudRate, rates))
        assertEquals(rates, get(AirLinkKey.KeyH30UartBaudRate).getOrThrow())
        // UNKNOWN is sent as 0xFF, which the air unit refuses.
        rates.uart0 = H30UartBaudRateValue.UNKNOWN
        assertEquals("ERROR", set(AirLinkKey.KeyH30UartBaudRate, rates)?.message)
    }

    @Test
    fun readsAndSetsRcBoardValues() {
        connect()
        assertNull(set(RemoteControllerKey.KeyControlMode, ControlMode.MODE1))
        // The board stores ControlMode.MODE1 as the number 1.
        assertEquals(1, device.board.controlMode)
        assertEquals(ControlMode.MODE1, get(RemoteControllerKey.KeyControlMode).getOrThrow())
        // Sixteen channel values 1000, 1050, up to 1750; KeyChannels must return all of them in
        // this order.
        device.board.channels = IntArray(16) { 1000 + it * 50 }
        assertArrayEquals(device.board.channels, get(RemoteControllerKey.KeyChannels).getOrThrow())
        assertEquals("1.2", get(RemoteControllerKey.KeyVersion).getOrThrow())
    }
}
