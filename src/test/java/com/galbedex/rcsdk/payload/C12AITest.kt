package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.payload.C12AI
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.SkyAiCamMsgListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class C12AITest : PayloadTest() {

    @Test
    fun tracksATargetAndReportsItToTheListener() {
        val ai = udp(PayloadType.C12AI) as C12AI
        val reports = LinkedBlockingQueue<List<Int>>()
        ai.setOnSkyAiCamMsgListener(object : SkyAiCamMsgListener {
            override fun onSkyAiCamTarget(flag: Int, x: Int, y: Int, row: Int, pitch: Int, yaw: Int) {
                reports.add(listOf(flag, x, y, row, pitch, yaw))
            }
        })
        device.pitchAngle = -3000
        // The camera refuses to track before it has a target.
        assertTrue(result { ai.startTracking(it) } is ErrorException)

        ok { ai.setTarget(100, 200, 300, 400, it) }
        assertArrayEquals(intArrayOf(100, 200, 300, 400), device.target)
        ok { ai.startTracking(it) }
        // poll waits up to 5 s; with no report it gives null and the equality fails.
        assertEquals(listOf(1, 200, 300, 0, -3000, 0), reports.poll(5, TimeUnit.SECONDS))
        ok { ai.stopTracking(it) }
        assertFalse(device.tracking)
    }
}
