/*
 * Aims two gimbal payloads, a C20 gimbal over TCP and a C10Pro gimbal over UDP. The callback-free
 * commands are checked after waiting on the last one's effect, and identification is read through
 * value.
 */
package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.common.payload.AKey
import com.galbedex.rcsdk.common.payload.C10ProGimbal
import com.galbedex.rcsdk.common.payload.C20Gimbal
import com.galbedex.rcsdk.common.payload.GimbalCalibration
import com.galbedex.rcsdk.common.payload.GimbalControlMode
import com.galbedex.rcsdk.common.payload.GimbalFineTuning
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.standin.PayloadDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class GimbalPayloadsTest : PayloadTest() {

    @Test
    fun c20GimbalAimsSetsUpTogglesItsLedAndIdentifies() {
        val c20 = PayloadDevice(model = "C20")
        val gimbal = tcp(PayloadType.C20_GIMBAL, c20) as C20Gimbal
        gimbal.akey(AKey.LEFT)
        gimbal.controlPitch(-3f)
        gimbal.controlYaw(4f)
        gimbal.gotoPitch(30f)
        gimbal.gotoRoll(-10f)
        gimbal.setGimbalControlMode(GimbalControlMode.LOCK_HEAD)
        gimbal.setGimbalFineTuning(GimbalFineTuning.Z_SUBTRACT)
        gimbal.setGimbalCalibration(GimbalCalibration.V_CALIBRATION)
        gimbal.toggleLED()
        // The LED toggle was sent last, so waiting on it covers the commands before it.
        waitUntil { c20.gimbalLed }
        // LEFT is recorded as code 3 with yaw -9000; -3 and 4 give -30 and 40 tenths; 30° and -10°
        // give 3000 and -1000 hundredths; LOCK_HEAD is recorded as 7.
        assertEquals(listOf(3, -9000, -30, 40, 3000, -1000, 7), with(c20) {
            listOf(akey, yawAngle, pitchSpeed, yawSpeed, pitchAngle, rollAngle, controlMode)
        })
        assertArrayEquals(intArrayOf(0, 0, -1), c20.fineTuning)
        assertEquals(listOf(0x0D), c20.calibrations)
        gimbal.gotoYaw(90f)
        // A second toggle turns the LED back off.
        gimbal.toggleLED()
        waitUntil { !c20.gimbalLed }
        assertEquals(9000, c20.yawAngle)
        assertEquals("C20", value<String> { gimbal.getModel(it) })
        assertEquals("1.2", value<String> { gimbal.getGimbalVersion(it) })
    }

    @Test
    fun c10ProGimbalAimsAndIdentifies() {
        val gimbal = udp(PayloadType.C10PRO_GIMBAL) as C10ProGimbal
        gimbal.akey(AKey.TOP)
        gimbal.controlPitch(1f)
        gimbal.controlYaw(-1f)
        // -95° is held to -9000.
        gimbal.gotoPitch(-95f)
        gimbal.gotoYaw(45f)
        waitUntil { device.yawAngle == 4500 }
        assertEquals(listOf(1, 10, -10), listOf(device.akey, device.pitchSpeed, device.yawSpeed))
        assertEquals(-9000, device.pitchAngle)
        assertEquals("C10Pro", value<String> { gimbal.getModel(it) })
    }
}
