package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.payload.C10ProCamera
import com.galbedex.rcsdk.common.payload.FlipMode
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.T31EncodingFormat
import com.galbedex.rcsdk.common.payload.T31NetConfig
import com.galbedex.rcsdk.common.payload.T31Resolution
import com.galbedex.rcsdk.common.payload.T31VideoConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The T31 camera's AT+ commands.
 */
class C10ProCameraTest : PayloadTest() {
    /**
     * Connected on first use, over UDP to the shared device.
     */
    private val camera by lazy { udp(PayloadType.C10PRO_CAMERA) as C10ProCamera }

    @Test
    fun picturesRecordingAndLed() {
        ok { camera.takePicture(it) }
        ok { camera.startRecordVideo(it) }
        // Both effects are already visible here because ok returns only after the camera has
        // answered.
        assertEquals(1 to true, device.pictures to device.recording)
        ok { camera.stopRecordVideo(it) }
        // The camera answers AT+NO: it is not recording.
        assertTrue(result { camera.stopRecordVideo(it) } is ErrorException)
        ok { camera.setLED(true, it) }
        assertTrue(value { camera.getLED(it) })
        ok { camera.setLED(false, it) }
        assertFalse(value { camera.getLED(it) })
    }

    @Test
    fun videoConfig() {
        val config =
            T31VideoConfig(T31Resolution.VIDEO_640x360, T31EncodingFormat.H265, 15, 2000, 10, FlipMode.Vertical)
        ok { camera.setVideoConfig(config, it) }
        assertEquals(config, value<T31VideoConfig> { camera.getVideoConfig(it) })
        // A frame rate of 26 makes the whole config fail with InvalidArgumentExecption, and the
        // read-back below shows the stored config unchanged.
        val tooFast = config.copy(frameRate = 26, flip = FlipMode.Horizontal_And_Vertical)
        assertTrue(result { camera.setVideoConfig(tooFast, it) } is InvalidArgumentExecption)
        assertEquals(config, value<T31VideoConfig> { camera.getVideoConfig(it) })
    }

    @Test
    fun networkTimeRestartAndVersion() {
        ok { camera.setNetConfig(T31NetConfig("10.2.0.5", "10.2.0.1"), it) }
        assertEquals("10.2.0.5" to "10.2.0.1", device.ip to device.gateway)
        // Refused before anything is sent: the camera's own refusal would be an ErrorException.
        val invalid = T31NetConfig("10.2.0.256", "10.2.0.1")
        assertTrue(result { camera.setNetConfig(invalid, it) } is InvalidArgumentExecption)
        // The device keeps the earlier address, so nothing was applied.
        assertEquals("10.2.0.5", device.ip)

        // The time is given in milliseconds, and the device stores that same number.
        ok { camera.setTime(1_650_000_000_000L, it) }
        assertEquals(1_650_000_000_000L, device.clock)
        ok { camera.restart(it) }
        assertEquals(1, device.restarts)
        assertEquals("1.0.3", value<String> { camera.getVersion(it) })
    }
}
