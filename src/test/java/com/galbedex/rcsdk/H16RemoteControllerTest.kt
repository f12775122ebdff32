/*
 * Runs the RadioControllerTest flow against an H16Device whose RC board talks over local sockets,
 * with the air unit's SDK replaced by AirController and D2dController objects that tests drive
 * directly. listen registers one KeyListener per key, writes each reported value as text onto a
 * shared queue and remembers the listener. cancelListeners removes those listeners after every
 * test and puts the air unit back in range, so no state leaks into the next test. Values are read
 * with five-second waits, so a missing report fails instead of hanging.
 */
package com.galbedex.rcsdk

import com.fishsemi.sdk.aircontrol.AirController
import com.fishsemi.sdk.d2dcontrol.D2dController
import com.galbedex.rcsdk.KeyCalls.action
import com.galbedex.rcsdk.KeyCalls.get
import com.galbedex.rcsdk.KeyCalls.idleMainLooper
import com.galbedex.rcsdk.KeyCalls.set
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.Uart
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.remotecontroller.ChannelSettings
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.key.RemoteControllerKey
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.standin.ShadowLocalSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import rcdevice.H16Device
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An H16 remote controller end to end: RCSDKManager, KeyManager and PipelineManager against the
 * RC board on local sockets (H16Device) and the air-unit SDK stand-in.
 */
@Config(shadows = [ShadowLocalSocket::class])
class H16RemoteControllerTest : RadioControllerTest<H16Device>("song") {
    /**
     * Every listener registered through listen, removed in cancelListeners.
     */
    private val listeners = mutableListOf<KeyListener<*>>()

    override fun makeDevice() = H16Device()

    @After
    fun cancelListeners() {
        listeners.forEach { KeyManager.cancelListen(it) }
        D2dController.airUnitInRange = true
    }

    /** Values a listener reports, as text. */
    private fun <T> listen(vararg keys: KeyInfo<T>): LinkedBlockingQueue<String> {
        val values = LinkedBlockingQueue<String>()
        // IntArray has no readable toString, so channel arrays are joined as comma-separated
        // numbers to match joinToString in the tests.
        keys.forEach { key ->
            val listener = KeyListener<T> { _, new ->
                values.add(if (new is IntArray) new.joinToString() else new.toString())
            }
            assertNull(KeyManager.listen(key, listener))
            listeners.add(listener)
        }
        return values
    }

    /**
     * Collects count values, waiting up to five seconds for each; a missing one shows up as null
     * in the list.
     */
    private fun LinkedBlockingQueue<String>.take(count: Int) =
        List(count) { poll(5, TimeUnit.SECONDS) }

    @Test
    fun connectsAndDisconnects() {
        connect()
        assertEquals(DeviceType.H16, RCSDKManager.getDeviceType())
        RCSDKManager.disconnectRC()
        assertEquals("disconnected", event())
    }

    @Test
    fun reportsEachChannelArrayPushedOnRc2() {
        connect()
        val values = listen(RemoteControllerKey.KeyH16Channels)
        device.channels = IntArray(16) { 1000 + it }
        // The RC2 socket is bound off the connecting thread.
        for (i in 1..100) if (runCatching { device.pushChannels() }.isFailure) Thread.sleep(20) else break
        // The first pushed array arrives whole and in order.
        assertEquals(device.channels.joinToString(), values.poll(5, TimeUnit.SECONDS))
        // A read that is no channels frame is not reported.
        device.sendRc2("noise".toByteArray())
        // A second, different array shows that the noise did not stop later frames from being
        // reported.
        device.channels = IntArray(16) { 2000 - it }
        device.pushChannels()
        assertEquals(device.channels.joinToString(), values.poll(5, TimeUnit.SECONDS))
        // No third report arrives, so the noise produced none.
        assertNull(values.poll(200, TimeUnit.MILLISECONDS))
    }

    /**
     * LegacyRcLink sends channel settings on RC2 for the H16, and ImageTransmitModule sends nothing
     * on RC2 (its uart0app socket only receives), so both requests time out unanswered.
     */
    @Test
    fun channelSettingsOnRc2AreNeverSent() {
        connect()
        val answers = LinkedBlockingQueue<Any>()
        KeyCallsAsync.get(RemoteControllerKey.KeyChannelSettings, answers)
        // The callback gets null on success, recorded as "ok"; here a TimeoutException is expected
        // instead.
        KeyManager.set(RemoteControllerKey.KeyChannelSettings, ChannelSettings()) { answers.add(it ?: "ok") }
        // Idling lets the first request time out; the second only starts timing after that, hence
        // a second idle.
        idleMainLooper(2000)
        assertTrue(answers.poll(5, TimeUnit.SECONDS) is TimeoutException)
        idleMainLooper(2000)
        assertTrue(answers.poll(5, TimeUnit.SECONDS) is TimeoutException)
        // The board received nothing, confirming neither request was sent to it.
        assertTrue(device.events.isEmpty())
    }

    @Test
    fun pairingEndsWithTheAirUnitsResult() {
        connect()
        assertNull(action(RemoteControllerKey.KeyRequestPairing))
        // With the air unit out of range, pairing fails and the action returns an "ERROR" message.
        D2dController.airUnitInRange = false
        assertEquals("ERROR", action(RemoteControllerKey.KeyRequestPairing)?.message)
    }

    @Test
    fun readsAndSetsAirUnitUartBaudRates() {
        connect()
        // Each UART keeps its own rate; reading both back shows one set does not overwrite the
        // other.
        assertNull(set(AirLinkKey.KeyH16Uart0BaudRate, UartBaudRate.B57600))
        assertNull(set(AirLinkKey.KeyH16Uart1BaudRate, UartBaudRate.B9600))
        assertEquals(UartBaudRate.B57600, get(AirLinkKey.KeyH16Uart0BaudRate).getOrThrow())
        assertEquals(UartBaudRate.B9600, get(AirLinkKey.KeyH16Uart1BaudRate).getOrThrow())
    }

    @Test
    fun aBaudRateQueryWaitsUntilTheUartIsReady() {
        connect()
        // The rate read while the UART is ready is what the held query must later return.
        val rate = get(AirLinkKey.KeyH16Uart0BaudRate).getOrThrow()
        // Marks the UART not ready, so the next query is held back.
        AirController.uartReadyChanged(false)
        val answers = LinkedBlockingQueue<Any>()
        KeyCallsAsync.get(AirLinkKey.KeyH16Uart0BaudRate, answers)
        // A report that the UART is still not ready answers nothing.
        AirController.uartReadyChanged(false)
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS))
        AirController.uartReadyChanged(true)
        // Once the UART is ready, the held query completes with the same rate.
        assertEquals(rate, answers.poll(5, TimeUnit.SECONDS))
    }

    @Test
    @Suppress("DEPRECATION")
    fun signalQualityFollowsTheControllerSignalAndDropsToZeroWithTheLink() {
        connect()
        val values = listen(AirLinkKey.KeySignalQuality, AirLinkKey.KeyH16SignalQuality)
        val raw = listen(AirLinkKey.KeyH16RawSignalQuality)
        // A signal arrives while the link is down, so both keys report 0.
        D2dController.signalChanged(-120, -110)
        assertEquals(listOf("0", "0"), values.take(2))
        // The level kept goes out with the link; |-120| is halfway through 105..135.
        D2dController.linkConnectionChanged(true)
        // 120 is 0.5 of the way through 105..135, shown as 50 on both keys.
        assertEquals(listOf("50", "50"), values.take(2))
        D2dController.linkConnectionChanged(false)
        assertEquals(listOf("0", "0"), values.take(2))
        // The raw key reports JSON with the link state and the controller signal; rcSignal keeps
        // -120 until the link drops, then reads 0.
        assertEquals(
            listOf("false" to -120, "true" to -120, "false" to 0),
            raw.take(3).map { JSONObject(it).run { getString("connect") to getInt("rcSignal") } }
        )
    }

    @Test
    fun uartPipelinesMoveBytesBothWaysOnLoopback() {
        connect()
        val loopback = InetAddress.getByName("127.0.0.1")
        // Each UART has its own app port and device port; the test socket plays the device end.
        for ((uart, appPort, devicePort) in listOf(Triple(Uart.UART0, 14551, 14552), Triple(Uart.UART1, 13551, 13552))) {
            DatagramSocket(null).use { end ->
                end.reuseAddress = true
                // reuseAddress is set before bind so it takes effect; the five-second timeout
                // keeps receive from blocking forever.
                end.bind(InetSocketAddress(loopback, devicePort))
                end.soTimeout = 5000
                val pipeline = PipelineManager.createPipeline(uart)!!
                val received = LinkedBlockingQueue<String>()
                pipeline.setOnCommListener(object : CommListener {
                    override fun onConnectSuccess() { received.add("connected") }
                    override fun onConnectFail(e: SkyException?) { received.add("failed") }
                    override fun onDisconnect() {}
                    override fun onReadData(data: ByteArray) { received.add(String(data)) }
                })
                PipelineManager.connectPipeline(pipeline)
                // The pipeline reports connected before any data moves.
                assertEquals("connected", received.poll(5, TimeUnit.SECONDS))
                pipeline.writeData("ping".toByteArray())
                val packet = DatagramPacket(ByteArray(16), 16)
                // Bytes written to the pipeline arrive as one datagram at the device port.
                end.receive(packet)
                assertEquals("ping", String(packet.data, 0, packet.length))
                // Datagrams from another port than the device's are dropped.
                DatagramSocket(0, loopback).use { it.send(DatagramPacket(byteArrayOf(1), 1, loopback, appPort)) }
                // Only the datagram from the device port is delivered, so the next read is "pong"
                // and not the stray byte.
                end.send(DatagramPacket("pong".toByteArray(), 4, loopback, appPort))
                assertEquals("pong", received.poll(5, TimeUnit.SECONDS))
                // Disconnects before the socket closes, so the next UART's pipeline starts clean.
                PipelineManager.disconnectPipeline(pipeline)
            }
        }
    }
}
