package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.RCSDKManager
import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.ButtonAction.*
import com.galbedex.rcsdk.common.button.ButtonConfig
import com.galbedex.rcsdk.common.button.ButtonHandler
import com.galbedex.rcsdk.common.button.ButtonHandlerListener
import com.galbedex.rcsdk.common.button.ButtonHelper
import com.galbedex.rcsdk.common.button.HandleButtonMode.ALWAYS
import com.galbedex.rcsdk.common.button.HandleButtonMode.CHANGE
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.payload.C10Pro
import com.galbedex.rcsdk.common.payload.IPayload
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.standin.PayloadDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's part: it gives ButtonHelper a config and a payload, feeds it the 16 channels it read
 * from the RC (centre 1500, ±450) and listens for the results.
 */
class ButtonHelperTest : PayloadTest() {
    /**
     * Every (action, success) pair reported by any helper of the current test, in arrival order;
     * in otherPayloadsFollowTheButtons it gathers the results of all five helpers.
     */
    private val results = mutableListOf<Pair<ButtonAction, Boolean>>()
    private val helpers = mutableListOf<ButtonHelper>()

    /**
     * Packets handled so far, counted through CUSTOM_15, which every config below maps ALWAYS.
     */
    private val packets = AtomicInteger()

    @After
    fun stopHelpers() = helpers.forEach { it.stop() }

    private fun helper(configs: List<ButtonConfig>, payload: IPayload) = ButtonHelper().apply {
        helpers += this
        addListener(object : ButtonHandlerListener {
            override fun onButtonActionResult(action: ButtonAction, success: Boolean) {
                results += action to success
            }
        })
        // Counts CUSTOM_15 calls and forwards every action, CUSTOM_15 included, to the payload; a
        // payload that does not implement ButtonHandler makes the cast throw ClassCastException.
        val counted = object : ButtonHandler {
            override fun onHandleButton(
                action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
            ) {
                if (action == CUSTOM_15) packets.incrementAndGet()
                (payload as ButtonHandler).onHandleButton(action, oldValue, newValue, buttonValues, callback)
            }
        }
        // Channel 15 stays at 1500 in every frame send() builds, so only the ALWAYS mode makes it
        // fire on each packet; as a CHANGE button it would fire only when its value changed.
        setConfig((configs + ButtonConfig(15, CUSTOM_15, ALWAYS)).toMutableList(), counted)
        start()
    }

    /**
     * The frame starts all at centre and only the given channels are overwritten: send(6 to 1050)
     * gives 1500 everywhere but 1050 on channel 6. The counter is read before the frame is handed
     * over, so the wait ends once this packet's CUSTOM_15 is handled. Other actions of the packet
     * and the payload's commands may still be in flight, which is why tests still wait on device
     * state afterwards.
     */
    private fun ButtonHelper.send(vararg channels: Pair<Int, Int>) {
        val handled = packets.get()
        receiveButtonData(IntArray(16) { 1500 }.also { channels.forEach { (i, v) -> it[i] = v } })
        waitUntil { packets.get() > handled }
    }

    /**
     * Counts successes only; a failed result for the same action is not counted.
     */
    private fun count(action: ButtonAction) = results.count { it == action to true }

    @Test
    fun h20DefaultConfigTakesPicturesOnChangeAndPitchesAlways() {
        ShadowBuild.setModel("H20")
        // No-op callbacks: the test waits for none of them.
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
            override fun onRcConnected() {}
            override fun onRcConnectFail(error: SkyException) {}
            override fun onRcDisconnect() {}
        })
        val c10Pro = udp(PayloadType.C10PRO)
        val helper = helper(ButtonHelper.createDefaultConfig(), c10Pro)
        // Uniform speed by default: 5.0 whatever the deflection; the first value of a CHANGE
        // button is only recorded.
        helper.send(6 to 1050, 13 to 1700)
        // Channel 6 at 1050 pitches at 50 tenths, and channel 13's first value is only recorded,
        // so no picture is taken yet.
        waitUntil { count(GIMBAL_PITCH) == 1 }
        assertEquals(50 to 0, device.pitchSpeed to device.pictures)
        // Channel 13 moves from 1700 to 1200, so one picture is taken; channel 6 at the opposite
        // extreme gives -50, the same magnitude, because the speed is uniform.
        helper.send(6 to 1950, 13 to 1200)
        waitUntil { count(CAMERA_TAKE_PICTURE) == 1 && count(GIMBAL_PITCH) == 2 }
        assertEquals(-50 to 1, device.pitchSpeed to device.pictures)
        // An identical frame: the CHANGE button on channel 13 does not fire again, while the
        // ALWAYS pitch button fires a third time.
        helper.send(6 to 1950, 13 to 1200)
        waitUntil { count(GIMBAL_PITCH) == 3 }
        assertEquals(1, device.pictures)
    }

    @Test
    fun customConfigDrivesGimbalCameraAndLedWithTheSpeedSettings() {
        val c10Pro = udp(PayloadType.C10PRO) as C10Pro
        // Accelerate mode with 60 as the cap, in the same tenths the device records.
        c10Pro.setRCButtonControlSpeedMode(GimbalMoveMode.ACCELERATE_SPEED, 60f)
        val helper = helper(listOf(
            ButtonConfig(0, GIMBAL_YAW_REVERSE, ALWAYS),
            ButtonConfig(1, LED_ON_OR_OFF, CHANGE),
            ButtonConfig(2, CAMERA_RECORDVIDEO, CHANGE),
            ButtonConfig(3, GIMBAL_TOP, CHANGE),
            ButtonConfig(4, GIMBAL_PITCH_LOCK, ALWAYS)
        ), c10Pro)
        // Full deflection is 12.7, capped at 6.0 and reversed; a lock axis moves only while its
        // value changes.
        helper.send(0 to 1950, 1 to 1050, 2 to 1050, 3 to 1050, 4 to 1500)
        // Full deflection on channel 0 gives 127 tenths, capped at 60 and reversed to -60; channel
        // 4 at centre leaves the pitch lock still.
        waitUntil { device.yawSpeed == -60 }
        helper.send(0 to 1600, 1 to 1950, 2 to 1950, 3 to 1950, 4 to 1725)
        waitUntil {
            device.led && device.recording && device.akey == 1 && count(CAMERA_RECORDVIDEO) == 1 &&
                count(LED_ON_OR_OFF) == 1 && count(GIMBAL_TOP) == 1
        }
        // Yaw: channel 0 at 1600 is 100 of 450, and 100/450 × 127 ≈ 28.2, which drops to 28 and is
        // reversed to -28. Pitch lock: 225/450 × 127 = 63.5, capped at 60.
        assertEquals(listOf(-28, 60), listOf(device.yawSpeed, device.pitchSpeed))
        // LED and TOP each fired once, on their first change from 1050 to 1950.
        assertEquals(1 to 1, count(LED_ON_OR_OFF) to count(GIMBAL_TOP))

        // Scaled by 0.5 but at least the minimum speed of 2.0.
        c10Pro.setRCButtonControlSpeedMode(GimbalMoveMode.SCALE_SPEED, 0.5f)
        c10Pro.setRCButtonControlMinSpeed(2f)
        // 10/450 × 127 ≈ 2.8 tenths, halved to ≈ 1.4, then raised to the 2.0 minimum, so after
        // reversal the yaw is -20.
        helper.send(0 to 1510, 1 to 1950, 2 to 1950, 3 to 1950, 4 to 1725)
        waitUntil { device.yawSpeed == -20 }
        helper.send(0 to 1950, 1 to 1050, 2 to 1050, 3 to 1950, 4 to 1725)
        // Channels 1 and 2 drop back to 1050, a second change, so the LED goes off and recording
        // stops; that is the second recording result.
        waitUntil { !device.led && !device.recording && count(CAMERA_RECORDVIDEO) == 2 }
        // 127 × 0.5 = 63.5 gives -63, so the 60 cap of accelerate mode no longer applies. TOP saw
        // no new change, and the pitch lock moved only on its single change from 1500 to 1725.
        assertEquals(listOf(-63, 1, 1), listOf(device.yawSpeed, count(GIMBAL_TOP), count(GIMBAL_PITCH_LOCK)))
    }

    /**
     * Payloads PayloadManager offers without calls of their own are driven by the buttons.
     */
    @Test
    fun otherPayloadsFollowTheButtons() {
        val configs = listOf(
            ButtonConfig(0, CAMERA_TAKE_PICTURE, CHANGE),
            ButtonConfig(1, CAMERA_RECORDVIDEO, CHANGE),
            ButtonConfig(2, GIMBAL_PITCH, ALWAYS),
            ButtonConfig(3, GIMBAL_MID, CHANGE)
        )
        val devices = List(5) { PayloadDevice() }.onEach { it.yawAngle = 4000 }
        val payloads = listOf(
            serial(PayloadType.THREE_BODY_CAMERA, devices[0]), tcp(PayloadType.THREE_BODY_CAMERA2, devices[1]),
            serial(PayloadType.DUAL_AXIS_GIMBAL_CAMERA, devices[2]),
            tcp(PayloadType.C10, devices[3]), tcp(PayloadType.C20_CAMERA, devices[4])
        )
        for ((payload, d) in payloads.zip(devices)) {
            val helper = helper(configs, payload)
            // The first frame only records the first values of the three CHANGE buttons, with
            // pitch at centre.
            helper.send(0 to 1050, 1 to 1050, 3 to 1050)
            // All three CHANGE buttons change at once, and pitch is fully deflected.
            helper.send(0 to 1950, 1 to 1950, 2 to 1950, 3 to 1950)
            // Expected per type: all but DUAL_AXIS_GIMBAL_CAMERA act as cameras, and only the
            // THREE_BODY types and the dual-axis one move a gimbal.
            val camera = payload.getPayloadType() != PayloadType.DUAL_AXIS_GIMBAL_CAMERA
            val gimbal = payload.getPayloadType().name.startsWith("THREE") || !camera
            waitUntil { d.recording == camera && d.yawAngle == (if (gimbal) 0 else 4000) }
            assertEquals((if (camera) 1 else 0) to (if (gimbal) 50 else 0), d.pictures to d.pitchSpeed)
            // Ends this helper's thread before the next payload gets its own helper.
            helper.stop()
        }
        // No action failed, including those sent to payloads whose camera or gimbal was left
        // untouched.
        assertTrue(results.all { it.second })
    }

    /**
     * A stop that comes after the handling thread found it running but before it took the button
     * lock, with no data waiting, still ends the thread.
     */
    @Test
    fun stopBetweenTheRunCheckAndTheButtonLockEndsTheThread() {
        // handling tells the test the thread is inside the handler, and release holds it there.
        val handling = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Built directly rather than through helper(), so @After does not stop it and the packet
        // counter is not involved.
        val helper = ButtonHelper()
        helper.setConfig(mutableListOf(ButtonConfig(0, CUSTOM_15, ALWAYS)), object : ButtonHandler {
            override fun onHandleButton(
                action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback
            ) {
                handling.countDown()
                release.await()
            }
        })
        helper.start()
        // An all-zero frame is enough, because the ALWAYS button fires on the first packet.
        helper.receiveButtonData(IntArray(16))
        handling.await()
        // Reads private fields by name, so renaming them in ButtonHelper breaks this test.
        fun field(name: String) = ButtonHelper::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(helper)
        val thread = field("handleButtonThread") as Thread
        val stopper = Thread { helper.stop() }.apply { isDaemon = true }
        // Holding the config lock keeps the thread between its run check and the button lock.
        synchronized(field("configLock")) {
            release.countDown()
            waitUntil { thread.state == Thread.State.BLOCKED }
            stopper.start()
            waitUntil { stopper.state == Thread.State.WAITING }
        }
        // Both threads must be finished within 5 s; a handling thread left waiting for data would
        // also keep the stopper alive.
        stopper.join(5000)
        assertFalse(stopper.isAlive || thread.isAlive)
    }
}
