/*
 * Runs the RadioControllerTest flow against an H20Rc device, covering the device type, per-UART
 * baud rates, bandwidth, pairing success and timeout, signal scoring and both UART pipelines. Set
 * results are null on success and an error whose message is "ERROR" when the air unit refuses, and
 * the UNKNOWN enum values are used to provoke that refusal.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.KeyCalls.action
import com.galbedex.rcsdk.KeyCalls.get
import com.galbedex.rcsdk.KeyCalls.idleMainLooper
import com.galbedex.rcsdk.KeyCalls.set
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.Uart
import com.galbedex.rcsdk.common.airlink.Bandwidth
import com.galbedex.rcsdk.common.airlink.BandwidthValue
import com.galbedex.rcsdk.common.airlink.H20UartBaudRate
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.key.RemoteControllerKey
import com.galbedex.rcsdk.link2.AirlinkHandler
import com.galbedex.rcsdk.request.DefaultConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rcdevice.H20Rc
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An H20 remote controller: RCSDKManager, KeyManager and PipelineManager against the H20 hardware
 * stand-in (RC board and radio on pseudo-terminals, the air unit's radio over TCP, its UARTs over
 * UDP).
 */
class H20RemoteControllerTest : RadioControllerTest<H20Rc>("h20") {
    override fun makeDevice() = H20Rc()

    @Test
    fun connectsAndDisconnects() {
        connect()
        assertEquals(DeviceType.H20, RCSDKManager.getDeviceType())
        RCSDKManager.disconnectRC()
        assertEquals("disconnected", event())
    }

    @Test
    fun readsAndSetsUartBaudRates() {
        connect()
        assertEquals(H20UartBaudRate.B115200, get(AirLinkKey.KeyH20Uart0BaudRate).getOrThrow())
        assertNull(set(AirLinkKey.KeyH20Uart0BaudRate, H20UartBaudRate.B57600))
        assertNull(set(AirLinkKey.KeyH20Uart1BaudRate, H20UartBaudRate.B921600))
        // uartSettings[1] holds what the device received for UART 0; its fourth field is the
        // rate's name.
        assertEquals("B57600", device.uartSettings[1]!![3])
        assertEquals(H20UartBaudRate.B57600, get(AirLinkKey.KeyH20Uart0BaudRate).getOrThrow())
        assertEquals(H20UartBaudRate.B921600, get(AirLinkKey.KeyH20Uart1BaudRate).getOrThrow())
        assertEquals("ERROR", set(AirLinkKey.KeyH20Uart0BaudRate, H20UartBaudRate.UNKNOWN)?.message)
    }

    @Test
    fun readsAndSetsBandwidth() {
        connect()
        val bandwidth = Bandwidth(BandwidthValue.MHZ_10, BandwidthValue.MHZ_10)
        assertEquals(bandwidth, get(AirLinkKey.KeyH20Bandwidth).getOrThrow())
        // Only the downlink changes; the same object is then sent and compared.
        bandwidth.dl = BandwidthValue.MHZ_20
        assertNull(set(AirLinkKey.KeyH20Bandwidth, bandwidth))
        assertEquals(bandwidth, get(AirLinkKey.KeyH20Bandwidth).getOrThrow())
        // An UNKNOWN uplink is refused with an "ERROR" message.
        bandwidth.ul = BandwidthValue.UNKNOWN
        assertEquals("ERROR", set(AirLinkKey.KeyH20Bandwidth, bandwidth)?.message)
    }

    @Test
    fun pairsWithAWaitingDrone() {
        connect()
        device.air.pairable = true
        assertNull(action(RemoteControllerKey.KeyRequestPairing))
        // Pairing writes the default link key to the radio and brings the link up.
        assertEquals(DefaultConfig.defaultLinkKey, device.radio.key)
        assertTrue(device.radio.linked)
    }

    @Test
    fun pairingFailsWhenNoDroneLinksInTime() {
        connect()
        val result = LinkedBlockingQueue<Any>()
        KeyManager.action(RemoteControllerKey.KeyRequestPairing) { result.add(it ?: "success") }
        // Waits until the radio has received AT+cfun=1, then checks that no result has arrived
        // yet.
        waitUntil { "AT+cfun=1" in device.radio.commands }
        assertNull(result.poll(200, TimeUnit.MILLISECONDS))
        // AirlinkHandler gives up a second before KeyManager's own timeout would.
        idleMainLooper(AirlinkHandler.TIMEOUT_MS)
        val error = result.poll(5, TimeUnit.SECONDS)
        // The exact class is SkyException, not TimeoutException, so the error comes from
        // AirlinkHandler and not from KeyManager.
        assertEquals(SkyException::class.java, error?.javaClass)
        assertEquals("ERROR", (error as SkyException).message)
    }

    @Test
    fun signalQualityFollowsTheAirUnitReports() {
        connect()
        val signal = LinkedBlockingQueue<Int>()
        val listener = KeyListener<Int> { _, value -> signal.add(value) }
        assertNull(KeyManager.listen(AirLinkKey.KeySignalQuality, listener))
        try {
            // -105 dBm: 100 - 100 * sqrt((105 - 96) / 34) = 48.
            assertEquals(48, signal.next(48))
            // Switching the radio off brings the score down to 0.
            device.radio.on = false
            assertEquals(0, signal.next(0))
        } finally {
            KeyManager.cancelListen(listener)
        }
    }

    @Test
    fun pipelinesReachTheAirUnitUarts() {
        connect()
        // Each UART reaches its own endpoint, unlike the H12Pro, where both share one.
        assertPipelineMovesBytes(Uart.UART0, device.uart0)
        assertPipelineMovesBytes(Uart.UART1, device.uart1)
    }
}
