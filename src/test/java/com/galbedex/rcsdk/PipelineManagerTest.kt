/*
 * Checks PipelineManager's UDP, TCP and serial pipelines against a far end that the test holds
 * itself. roundTrip is the shared sequence: set a listener, connect, write "ping", read it at the
 * far end, send "pong" back and disconnect. Along the way it checks the pipeline list after
 * connecting and again after disconnecting. Events turns the listener callbacks into strings in a
 * queue. The failure test uses it to show that a refused TCP port or a missing tty gives one
 * failed event and no connection.
 */
package com.galbedex.rcsdk

import com.fazecast.jSerialComm.SerialPort
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Raw pipelines against a device end the test holds: a UDP socket, a TCP server and the far end
 * of a socat pseudo-terminal.
 */
@RunWith(RobolectricTestRunner::class)
class PipelineManagerTest {
    private val loopback = InetAddress.getLoopbackAddress()

    @Test
    fun udpPipelineRoundTrip() {
        DatagramSocket(0, loopback).use { device ->
            device.soTimeout = 5000
            // A socket on port 0 is opened and closed only to learn a free port for the pipeline
            // to bind; the device sends to that port.
            val bindPort = DatagramSocket(0).use { it.localPort }
            val pipeline =
                PipelineManager.createUDPPipeline(bindPort, "127.0.0.1", device.localPort)
            roundTrip(pipeline, {
                val packet = DatagramPacket(ByteArray(64), 64)
                device.receive(packet)
                // copyOf trims the 64-byte buffer to the bytes actually received, for example 4
                // for "ping".
                packet.data.copyOf(packet.length)
            }, { device.send(DatagramPacket(it, it.size, loopback, bindPort)) })
        }
    }

    @Test
    fun tcpPipelineRoundTrip() {
        ServerSocket(0, 1, loopback).use { server ->
            server.soTimeout = 5000
            val pipeline = PipelineManager.createTCPPipeline("127.0.0.1", server.localPort)
            // Accepted on the first device read, which comes after the pipeline has connected.
            val client by lazy { server.accept() }
            // readNBytes(4) blocks until all four bytes of "ping" arrive, even if TCP splits them.
            roundTrip(pipeline, { client.getInputStream().readNBytes(4) }, {
                client.getOutputStream().write(it)
            })
            // By this point roundTrip has read from the device, so client is already accepted and
            // this closes that socket.
            client.close()
        }
    }

    @Test
    fun serialPipelineRoundTrip() {
        // The pid in both link paths keeps parallel test runs from clashing over the same files.
        val near = "/tmp/rcsdk-${ProcessHandle.current().pid()}-near"
        val far = "/tmp/rcsdk-${ProcessHandle.current().pid()}-far"
        // socat makes a linked pair of raw pseudo-terminals with echo off, so bytes pass through
        // unchanged. The near end goes to the pipeline and the far end to the test.
        val socat = ProcessBuilder(
            "socat", "-d", "-d", "pty,raw,echo=0,link=$near", "pty,raw,echo=0,link=$far"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val deadline = System.currentTimeMillis() + 5000
            val links = listOf(File(near), File(far))
            // socat creates its links asynchronously, so this waits up to 5 seconds, checking
            // every 50 ms, for both to exist.
            while (!links.all { it.exists() } && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
            }
            val device = SerialPort.getCommPort(far)
            // Reads block for up to 5000 ms; the write timeout of 0 sets no limit.
            device.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 5000, 0)
            assertTrue(device.openPort())
            val pipeline = PipelineManager.createSerialPipeline(near, 921600)
            roundTrip(pipeline, {
                val buffer = ByteArray(4)
                // readBytes returns the number of bytes read, so copyOf keeps just those. A short
                // read gives fewer than 4 bytes and the comparison fails.
                buffer.copyOf(device.readBytes(buffer, 4))
            }, { device.writeBytes(it, it.size) })
            device.closePort()
        } finally {
            // Destroying socat in finally ends it even when an assert fails.
            socat.destroy()
        }
    }

    @Test
    fun pipelineThatCannotConnectReportsFailure() {
        // Once the server socket is closed, nothing listens on its port, so a TCP connect there is
        // refused.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        listOf(
            PipelineManager.createTCPPipeline("127.0.0.1", closedPort),
            PipelineManager.createSerialPipeline("/tmp/rcsdk-no-such-tty", 9600)
        ).forEach { pipeline ->
            val events = Events()
            pipeline.setOnCommListener(events)
            PipelineManager.connectPipeline(pipeline)
            assertEquals("failed", events.next())
            assertFalse(pipeline.isConnected)
            // Called even though the pipeline never connected, and it must not throw.
            PipelineManager.disconnectPipeline(pipeline)
        }
    }

    /**
     * Connects, writes "ping" to the device, gets "pong" back and disconnects, checking the list
     * of pipelines on the way.
     */
    private fun roundTrip(
        pipeline: Pipeline,
        deviceRead: () -> ByteArray,
        deviceWrite: (ByteArray) -> Unit
    ) {
        val events = Events()
        pipeline.setOnCommListener(events)
        PipelineManager.connectPipeline(pipeline)
        assertEquals("connected", events.next())
        assertTrue(pipeline.isConnected)
        // After connecting, getPipelines must list the pipeline; after disconnecting, it must not.
        assertTrue(pipeline in PipelineManager.getPipelines())

        pipeline.writeData("ping".toByteArray())
        assertEquals("ping", String(deviceRead()))
        deviceWrite("pong".toByteArray())
        // Events joins split reads, so "pong" arriving in pieces still makes one data event.
        assertEquals("data:pong", events.next())

        PipelineManager.disconnectPipeline(pipeline)
        assertEquals("disconnected", events.next())
        assertFalse(pipeline.isConnected)
        assertFalse(pipeline in PipelineManager.getPipelines())
    }

    /**
     * Records a pipeline's events in order; received bytes are joined until they form a whole
     * message.
     */
    private class Events : CommListener {
        private val queue = LinkedBlockingQueue<String>()
        /**
         * Holds text from reads that have not yet reached four characters.
         */
        private var data = ""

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
            // Emits once four or more characters have gathered, then clears. For example, "po"
            // followed by "ng" gives "data:pong", and a single longer read is emitted whole.
            if (this.data.length >= 4) queue.add("data:" + this.data).also { this.data = "" }
        }
    }
}
