/*
 * Checks that PayloadManager hands out, connects and drops payloads on each transport. A first
 * test walks every type across serial, TCP and UDP, sending raw bytes and reading the reply
 * through an Events listener that queues link events and complete lines. A second checks that
 * disconnectAllPayload drops every payload for good.
 */
package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.payload.IPayload
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.PayloadType.*
import com.galbedex.standin.SerialDeviceLink
import com.galbedex.standin.TcpDeviceLink
import com.galbedex.standin.UdpDeviceLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class PayloadManagerTest : PayloadTest() {

    /**
     * Every payload type on every transport PayloadManager offers it on: the same arguments give
     * the same payload; it connects, writes raw bytes and hands the reply to the app's listener,
     * and disconnects; the next get gives a new payload.
     */
    @Test
    fun eachPayloadKindConnectsWritesAndDisconnects() {
        val udp = link(UdpDeviceLink(device))
        val tcp = link(TcpDeviceLink(device))
        val tty = link(SerialDeviceLink(device, ttyPath()))
        // One bind port serves every UDP case; each payload is disconnected before the next get.
        val bindPort = freeUdpPort()
        // The transports each type is offered on; C20_GIMBAL appears under both TCP and UDP.
        val cases = listOf(THREE_BODY_CAMERA, DUAL_AXIS_GIMBAL_CAMERA).map { type ->
            Triple(type, PayloadIndexType.SerialPort) { PayloadManager.getSerialPortPayload(type, tty.path, 115200) }
        } + listOf(THREE_BODY_CAMERA2, C10, C20_CAMERA, C20_GIMBAL).map { type ->
            Triple(type, PayloadIndexType.TCP) { PayloadManager.getTCPPayload(type, "127.0.0.1", tcp.port) }
        } + listOf(C20_GIMBAL, C10PRO_CAMERA, C10PRO_GIMBAL, C10PRO, C12, C12AI).map { type ->
            Triple(type, PayloadIndexType.UDP) { PayloadManager.getUDPPayload(type, bindPort, "127.0.0.1", udp.port) }
        }
        for ((type, transport, get) in cases) {
            val payload = get()!!
            // The same arguments give the same instance while it is held.
            assertSame(payload, get())
            assertEquals(type, payload.getPayloadType())
            assertEquals(transport, payload.getPayloadIndexType())
            // The listener is set before connecting, so the connected event is caught.
            val events = Events(payload)
            PayloadManager.connectPayload(payload)
            assertEquals("connected", events.next())
            assertTrue(payload.isConnected())

            // Bytes go out as they are; the reply is compared as one line that Events has put back
            // together.
            payload.writeData("AT+VER -?\r\n".toByteArray())
            assertEquals("AT+OK -b0 -hC10Pro -v12\r\n", events.next())

            PayloadManager.disconnectPayload(payload)
            assertEquals("disconnected", events.next())
            assertFalse(payload.isConnected())
            // After disconnection the same arguments give a new payload.
            assertNotSame(payload, get())
        }
        // A type is not offered on a transport outside its list, so null comes back.
        assertNull(PayloadManager.getSerialPortPayload(C12, tty.path, 115200))
        assertNull(PayloadManager.getTCPPayload(C10PRO, "127.0.0.1", tcp.port))
        assertNull(PayloadManager.getUDPPayload(C10, bindPort, "127.0.0.1", udp.port))
    }

    @Test
    fun disconnectAllPayloadDropsEveryPayload() {
        val payloads = listOf(udp(C10PRO), tcp(C20_GIMBAL), serial(THREE_BODY_CAMERA))
        PayloadManager.disconnectAllPayload()
        waitUntil { payloads.none { it.isConnected() } }
        // A dropped payload has no pipeline left to open.
        PayloadManager.connectPayload(payloads[0])
        // Gives a reconnect time to happen; none must happen.
        Thread.sleep(200)
        assertFalse(payloads[0].isConnected())
    }

    /**
     * The app's listener on a payload: link events, and received text once a line is complete.
     */
    private class Events(payload: IPayload) : CommListener {
        /**
         * Filled on the listener's side and read by the test through next().
         */
        private val queue = LinkedBlockingQueue<String>()
        /**
         * Text received since the last complete line.
         */
        private var data = ""

        init {
            payload.setCommListener(this)
        }

        /**
         * Gives null after 5 s, so the test's equality fails instead of hanging.
         */
        fun next(): String? = queue.poll(5, TimeUnit.SECONDS)

        override fun onConnectFail(exception: SkyException?) {
            queue.add("failed")
        }

        override fun onConnectSuccess() {
            queue.add("connected")
        }

        override fun onDisconnect() {
            queue.add("disconnected")
        }

        override fun onReadData(data: ByteArray) {
            this.data += String(data)
            // Text is queued only when the buffer ends with a newline, so a chunk with one full
            // line and part of the next stays buffered until a later chunk ends a line; both lines
            // then go in one entry.
            if (this.data.endsWith("\n")) queue.add(this.data).also { this.data = "" }
        }
    }
}
