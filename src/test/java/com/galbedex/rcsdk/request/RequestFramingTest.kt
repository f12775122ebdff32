/*
 * Drives the request layer's decoder, ring buffer and queue with small hand-built inputs and
 * checks what comes out. Each test builds its own objects, so nothing carries over between tests.
 */
package com.galbedex.rcsdk.request

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The request layer's framing: the command decoder, the ring buffer and the request queue. */
@RunWith(RobolectricTestRunner::class)
class RequestFramingTest {

    @Test
    fun commandDecoderCarriesFramesAndHeldMarkerBytesAcrossParseCalls() {
        val decoder = RcCommandDecoder()
        val commands = mutableListOf<ByteArray>()
        val raw = StringBuilder()
        decoder.listener = object : RcCommandDecoder.DecodeListener {
            override fun onRawData(data: ByteArray, len: Int) {
                raw.append(String(data, 0, len))
            }

            override fun onCommand(data: ByteArray, len: Int) {
                // The copy keeps len + 1 bytes, and the assertion below expects that to be the
                // whole frame, from marker to checksum.
                commands += data.copyOf(len + 1)
            }
        }
        // Marker, command 0x21, length 3, payload, checksum: one byte a call.
        val frame = decoder.header + byteArrayOf(0x21, 3, 7, 8, 9, 0x55)
        frame.forEach { decoder.parse(byteArrayOf(it)) }
        assertEquals(1, commands.size)
        assertArrayEquals(frame, commands[0])
        // Five marker bytes, then a byte that breaks the marker in the next call: all are raw.
        decoder.parse(decoder.header.copyOf(5))
        decoder.parse("x".toByteArray())
        // The five held marker bytes come out as raw data once "x" breaks the marker in a later
        // call, in order and ahead of "x".
        assertEquals("fengyx", raw.toString())
    }

    @Test
    fun aFullRingBufferIsReadAndThenTakesDataAgain() {
        val buffer = RingBuffer(4)
        assertEquals(4, buffer.write(byteArrayOf(1, 2, 3, 4), 4))
        assertEquals(4, buffer.available())
        val out = ByteArray(4)
        assertEquals(4, buffer.read(out, 4))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), out)
        // The full read freed all four slots, so both new bytes fit and write returns 2.
        assertEquals(2, buffer.write(byteArrayOf(5, 6), 2))
    }

    @Test
    fun queuedRequestsGoOutInTheOrderTheyWereQueued() {
        val queue = RequestQueue<String>()
        val sent = LinkedBlockingQueue<Int>()
        val any = object : RequestQueue.ResponseCondition<String> {
            override fun onHandle(data: String) = true
        }
        repeat(3) { n -> queue.enqueue(RequestQueue.Request(n, { sent.add(n) }, any)) }
        // Request 0 goes out on enqueue, and each accepted response lets the next one go, so two
        // answers are enough to release requests 1 and 2.
        repeat(2) { queue.handleResponse("answer") }
        // Sends may run on another thread, so each poll waits up to 5 s. A send that never comes
        // gives null and fails the comparison instead of hanging.
        assertEquals(listOf(0, 1, 2), List(3) { sent.poll(5, TimeUnit.SECONDS) })
    }
}
