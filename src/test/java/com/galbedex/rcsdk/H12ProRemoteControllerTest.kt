/*
 * Runs the shared RadioControllerTest flow against an H12Pro test device, checking the device
 * type, air-unit UART and failsafe settings, pairing, signal scoring and UART pipelines. Each test
 * first connects, then drives KeyCalls get, set or action, where a null result means success and a
 * non-null result is the error. The device object both answers the SDK and records what it
 * received, so the tests can check what actually reached the hardware.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.KeyCalls.action
import com.galbedex.rcsdk.KeyCalls.get
import com.galbedex.rcsdk.KeyCalls.set
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.Uart
import com.galbedex.rcsdk.common.airlink.LostSBUSValues
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.key.RemoteControllerKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rcdevice.H12ProRc
import java.util.concurrent.LinkedBlockingQueue

/**
 * An H12Pro remote controller: RCSDKManager, KeyManager and PipelineManager against the H12Pro
 * hardware stand-in (RC board and radio on pseudo-terminals, the air unit's radio over TCP, its
 * UART over UDP).
 */
class H12ProRemoteControllerTest : RadioControllerTest<H12ProRc>("h12pro") {
    override fun makeDevice() = H12ProRc()

    @Test
    fun connectsAndDisconnects() {
        connect()
        assertEquals(DeviceType.H12Pro, RCSDKManager.getDeviceType())
        RCSDKManager.disconnectRC()
        assertEquals("disconnected", event())
    }

    @Test
    fun readsAndSetsAirUnitSettings() {
        connect()
        assertEquals(UartBaudRate.B115200, get(AirLinkKey.KeyUart0BaudRate).getOrThrow())
        assertNull(set(AirLinkKey.KeyUart0BaudRate, UartBaudRate.B57600))
        // baudRates[0] is the rate the device's UART 0 now holds, showing the set reached the air
        // unit.
        assertEquals(57600, device.baudRates[0])
        assertEquals(UartBaudRate.B57600, get(AirLinkKey.KeyUart0BaudRate).getOrThrow())

        val failsafe = LostSBUSValues(chan3 = 1000, chan16 = 2000)
        assertNull(set(AirLinkKey.KeyLostSBUSValues, failsafe))
        assertEquals(failsafe, get(AirLinkKey.KeyLostSBUSValues).getOrThrow())
        // The air unit refuses a value outside 1000..2000 with AT+ERROR.
        assertEquals("ERROR", set(AirLinkKey.KeyLostSBUSValues, LostSBUSValues(chan1 = 2500))?.message)
        // The earlier failsafe still reads back, so a refused write leaves the stored values
        // unchanged.
        assertEquals(failsafe, get(AirLinkKey.KeyLostSBUSValues).getOrThrow())
    }

    @Test
    fun pairsWithAWaitingDrone() {
        connect()
        // Unlinking first means pairing must actually link the drone; pairable lets the device
        // accept the request.
        device.linked = false
        device.pairable = true
        assertNull(action(RemoteControllerKey.KeyRequestPairing))
        assertTrue(device.linked)
        // device.commands logs what the air unit received, showing pairing went through AT+WPS.
        assertTrue("AT+WPS" in device.commands)
    }

    @Test
    fun signalQualityIsScoredFromSysInfo() {
        connect()
        val signal = LinkedBlockingQueue<Int>()
        val listener = KeyListener<Int> { _, value -> signal.add(value) }
        assertNull(KeyManager.listen(AirLinkKey.KeySignalQuality, listener))
        try {
            // SNR 10 and 13, RSSI -60, noise -90: 11 * 3 + 12 - 18 = 27.
            assertEquals(27, signal.next(27))
            device.linked = false
            // Dropping the link must bring the score down to 0.
            assertEquals(0, signal.next(0))
        } finally {
            KeyManager.cancelListen(listener)
        }
    }

    @Test
    fun pipelinesReachTheAirUnitUart() {
        connect()
        // Both UARTs give the same UDP pipeline on H12Pro.
        Uart.entries.forEach { assertPipelineMovesBytes(it, device.uart) }
    }
}
