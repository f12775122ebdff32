package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.AKey
import com.galbedex.rcsdk.common.payload.C10Pro
import com.galbedex.rcsdk.common.payload.GimbalAssemblyMode
import com.galbedex.rcsdk.common.payload.GimbalCalibration
import com.galbedex.rcsdk.common.payload.GimbalControlMode
import com.galbedex.rcsdk.common.payload.GimbalFineTuning
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.Resolution
import com.galbedex.rcsdk.common.payload.VideoConfig
import com.galbedex.rcsdk.common.payload.VideoEffectConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class C10ProTest : PayloadTest() {
    /**
     * Created and connected on first use, so the failure-path test, which never touches it, opens
     * no UDP link for it.
     */
    private val c10Pro by lazy { udp(PayloadType.C10PRO) as C10Pro }

    @Test
    fun picturesRecordingAndVideoSettings() {
        ok { c10Pro.takePicture(it) }
        assertEquals(1, device.pictures)
        ok { c10Pro.startRecordVideo(it) }
        assertTrue(value { c10Pro.getRecordVideoState(it) })
        ok { c10Pro.stopRecordVideo(it) }
        assertFalse(value { c10Pro.getRecordVideoState(it) })

        ok { c10Pro.setResolution(Resolution.R_1080P, it) }
        assertEquals(Resolution.R_1080P, value<Resolution> { c10Pro.getResolution(it) })
        // UNKNOWN is rejected by the payload as an invalid argument.
        assertTrue(result { c10Pro.setResolution(Resolution.UNKNOWN, it) } is InvalidArgumentExecption)
        val config = VideoConfig(isHFlip = true, isVFlip = false, frameRate = 25, gop = 30, bitRate = 8000)
        ok { c10Pro.setVideoConfig(config, it) }
        assertEquals(config, value<VideoConfig> { c10Pro.getVideoConfig(it) })
        val effect = VideoEffectConfig(10, 20, 30, 40, 50, 3)
        ok { c10Pro.setVideoEffectConfig(effect, it) }
        assertEquals(effect, value<VideoEffectConfig> { c10Pro.getVideoEffectConfig(it) })
    }

    @Test
    fun ledAndOsdEachKeepTheOther() {
        ok { c10Pro.setLed(true, it) }
        ok { c10Pro.setOSD(false, it) }
        assertTrue(value { c10Pro.getLed(it) })
        assertFalse(value { c10Pro.getOSD(it) })
        ok { c10Pro.setLed(false, it) }
        assertFalse(value { c10Pro.getLed(it) })
        assertFalse(value { c10Pro.getOSD(it) })
    }

    /**
     * Speeds in tenths within ±127, angles in hundredths within ±90° (yaw ±150°), checksummed.
     */
    @Test
    fun gimbalSpeedAnglesAndOneKeyPositions() {
        // Expected values: 2.5 gives 25 tenths; -20 is capped at -127; -45.5° gives -4550; roll
        // 120° is held to 9000; yaw -170° is held to -15000.
        c10Pro.controlPitch(2.5f)
        c10Pro.controlYaw(-20f)
        c10Pro.gotoPitch(-45.5f)
        c10Pro.gotoRoll(120f)
        c10Pro.gotoYaw(-170f)
        // Waits on yaw because gotoYaw was the last of the five commands.
        waitUntil { device.yawAngle == -15000 }
        assertEquals(25, device.pitchSpeed)
        assertEquals(-127, device.yawSpeed)
        assertEquals(-4550, device.pitchAngle)
        assertEquals(9000, device.rollAngle)
        // The device records AKey.DOWN as code 2, which also sets the pitch to -9000.
        c10Pro.akey(AKey.DOWN)
        waitUntil { device.akey == 2 }
        assertEquals(-9000, device.pitchAngle)
        // AKey.MID is recorded as code 5 and brings the yaw back to 0.
        c10Pro.akey(AKey.MID)
        waitUntil { device.akey == 5 }
        assertEquals(0, device.yawAngle)
        assertEquals(0, device.badFrames)
    }

    @Test
    fun gimbalModeCalibrationFineTuningAndAssembly() {
        c10Pro.setGimbalControlMode(GimbalControlMode.LOCK_HEAD)
        c10Pro.setGimbalCalibration(GimbalCalibration.H_CALIBRATION)
        c10Pro.setGimbalCalibration(GimbalCalibration.V_CALIBRATION)
        c10Pro.setGimbalFineTuning(GimbalFineTuning.X_ADD)
        c10Pro.setGimbalFineTuning(GimbalFineTuning.Y_SUBTRACT)
        c10Pro.setGimbalFineTuning(GimbalFineTuning.Z_ADD)
        c10Pro.setGimbalAssemblyMode(GimbalAssemblyMode.INVERSION)
        // The assembly mode is set last, so once it arrives the earlier commands are assumed to be
        // in.
        waitUntil { device.assemblyMode == 0x0B }
        assertEquals(7, device.controlMode)
        assertEquals(listOf(0x0C, 0x0D), device.calibrations)
        // Each fine-tuning call moves one axis by one step: X +1, Y -1, Z +1.
        assertArrayEquals(intArrayOf(1, -1, 1), device.fineTuning)
        c10Pro.setGimbalFineTuning(GimbalFineTuning.CLEAR)
        waitUntil { device.fineTuning.all { it == 0 } }
    }

    @Test
    fun timeAddressesVersionsAndModel() {
        val time = 1_700_000_000_000L
        ok { c10Pro.setTime(time, it) }
        assertEquals(time, device.clock)
        ok { c10Pro.setIP("10.1.2.3", it) }
        ok { c10Pro.setGateway("10.1.2.1", it) }
        assertEquals("10.1.2.3" to "10.1.2.1", device.ip to device.gateway)
        // Sent unchecked; the camera refuses it.
        assertTrue(result { c10Pro.setIP("10.1.2", it) } is ErrorException)
        assertEquals("10.1.2.3", device.ip)
        assertEquals("1.0.3", value<String> { c10Pro.getCameraVersion(it) })
        assertEquals("C10Pro", value<String> { c10Pro.getModel(it) })
        assertEquals("1.2", value<String> { c10Pro.getGimbalVersion(it) })
    }

    @Test
    fun silentDeviceTimesOutAndDisconnectedPayloadFailsAtOnce() {
        // Nothing listens on the remote port, so a request gets no answer at all.
        val silent = connected(
            PayloadManager.getUDPPayload(PayloadType.C10PRO, freeUdpPort(), "127.0.0.1", freeUdpPort())!!
        ) as C10Pro
        assertTrue(result { silent.takePicture(it) } is TimeoutException)
        PayloadManager.disconnectPayload(silent)
        // After disconnection calls fail with DisconnectException, and value() rethrows it, which
        // runCatching catches.
        assertTrue(result { silent.takePicture(it) } is DisconnectException)
        assertTrue(runCatching { value { silent.getModel(it) } }.exceptionOrNull() is DisconnectException)
    }
}
