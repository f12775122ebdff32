package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.payload.C12
import com.galbedex.rcsdk.common.payload.GimbalControlMode
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.Resolution
import com.galbedex.rcsdk.common.payload.SDCardCapacity
import com.galbedex.rcsdk.common.payload.ThermalPalette
import com.galbedex.rcsdk.common.payload.VideoConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class C12Test : PayloadTest() {
    private val c12 by lazy { udp(PayloadType.C12) as C12 }

    @Test
    fun zoomThermalPaletteAndPotLidCorrection() {
        // From zoom 0: +1, +1, -1 leaves 1.
        ok { c12.addZoomRatios(it) }
        ok { c12.addZoomRatios(it) }
        ok { c12.subtractZoomRatios(it) }
        assertEquals(1, value<Int> { c12.getZoomRatios(it) })
        ok { c12.setZoomRatios(4, it) }
        // Adding at 4 stays at 4, the top step, and 5 is rejected.
        ok { c12.addZoomRatios(it) }
        assertEquals(4, value<Int> { c12.getZoomRatios(it) })
        assertTrue(result { c12.setZoomRatios(5, it) } is InvalidArgumentExecption)

        ok { c12.setThermalPalette(ThermalPalette.MEDICAL, it) }
        assertEquals(ThermalPalette.MEDICAL, value<ThermalPalette> { c12.getThermalPalette(it) })
        ok { c12.setCorrectionOfPotLidEffect(it) }
        // The correction sets the thermal calibration and leaves the OSD off.
        assertTrue(device.thermalCalibration)
        assertFalse(device.osd)
    }

    /**
     * Total then free space, five hex digits each; "NNNNN" without a card.
     */
    @Test
    fun sdCardCapacityResetAndReboot() {
        assertEquals(SDCardCapacity(empty = 41666, total = 61035), value<SDCardCapacity> { c12.getSDCardCapacity(it) })
        device.sdTotal = null
        assertEquals(SDCardCapacity(0, 0), value<SDCardCapacity> { c12.getSDCardCapacity(it) })

        ok { c12.setZoomRatios(3, it) }
        ok { c12.reset(it) }
        // reset brings the zoom back to 0, from the 3 set just before.
        assertEquals(0, value<Int> { c12.getZoomRatios(it) })
        ok { c12.reboot(it) }
        assertEquals(1 to 1, device.resets to device.reboots)
    }

    @Test
    fun sharedCameraAndGimbalJobs() {
        ok { c12.takePicture(it) }
        ok { c12.startRecordVideo(it) }
        assertTrue(value { c12.getRecordVideoState(it) })
        ok { c12.stopRecordVideo(it) }
        assertEquals(1, device.pictures)
        ok { c12.setResolution(Resolution.R_1080P, it) }
        assertEquals(Resolution.R_1080P, value<Resolution> { c12.getResolution(it) })
        val config = VideoConfig(isHFlip = false, isVFlip = true, frameRate = 30, gop = 60, bitRate = 12000)
        ok { c12.setVideoConfig(config, it) }
        assertEquals(config, value<VideoConfig> { c12.getVideoConfig(it) })
        ok { c12.setIP("10.3.0.9", it) }
        ok { c12.setTime(1_600_000_000_000L, it) }
        assertEquals("10.3.0.9" to 1_600_000_000_000L, device.ip to device.clock)
        assertEquals("1.0.3", value<String> { c12.getCameraVersion(it) })

        c12.gotoPitch(-30f)
        c12.controlYaw(1.5f)
        c12.setGimbalControlMode(GimbalControlMode.FOLLOW_SWITCH)
        c12.setPushAttitudeEnable(true)
        waitUntil { device.pushAttitude }
        // -30° gives -3000 hundredths, 1.5 gives 15 tenths, and FOLLOW_SWITCH is recorded as 8;
        // waiting on push attitude, the last command, covers the others.
        assertEquals(listOf(-3000, 15, 8), listOf(device.pitchAngle, device.yawSpeed, device.controlMode))
        assertEquals("C10Pro", value<String> { c12.getModel(it) })
        assertEquals("1.2", value<String> { c12.getGimbalVersion(it) })
    }
}
