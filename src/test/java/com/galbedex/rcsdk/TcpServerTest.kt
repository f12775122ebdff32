/*
 * Checks TcpServer by connecting to it with plain sockets. startServer hands each accepted
 * client's link to the callback, where a test sets a read listener or sends data. The tests cover
 * echo until stopServer, readers freed when clients leave so that a fifth client is read, and data
 * sent to a client still waiting for a reader. connect retries because the server binds on its own
 * thread.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.socket.TcpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TcpServerTest {

    @Test
    fun clientGetsItsDataBackUntilTheServerStops() {
        // The port is found by opening and closing a socket on port 0, so the server can bind it
        // next.
        val port = ServerSocket(0).use { it.localPort }
        val joined = CountDownLatch(1)
        val server = TcpServer()
        server.startServer(port) { link ->
            link.setReadListener { link.sendData(it) }
            joined.countDown()
        }

        connect(port)!!.use { client ->
            assertTrue(joined.await(5, TimeUnit.SECONDS))
            client.soTimeout = 5000
            client.getOutputStream().write("hello".toByteArray())
            // readNBytes waits for all five bytes of "hello".
            assertEquals("hello", String(client.getInputStream().readNBytes(5)))
        }

        server.stopServer()
        // Waiting for the server thread to end before probing makes sure the port is no longer
        // accepting.
        server.serverThread.join(5000)
        // One try only, and it must find nobody accepting.
        assertEquals(null, connect(port, 1))
    }

    @Test
    fun clientsThatLeaveFreeTheirReadersForALaterClient() {
        val port = ServerSocket(0).use { it.localPort }
        val links = LinkedBlockingQueue<TcpServer.ClientLinkApi>()
        val server = TcpServer()
        server.startServer(port) { links.add(it) }

        // The pool reads 4 clients at once: four that connect, send a line and leave.
        repeat(4) { n ->
            connect(port)!!.use {
                // Takes the client's link, which shows the server accepted this client before it
                // writes and leaves.
                links.poll(5, TimeUnit.SECONDS)!!
                it.getOutputStream().write("client ${n + 1} here\n".toByteArray())
            }
        }
        val read = LinkedBlockingQueue<String>()
        connect(port)!!.use { client ->
            links.poll(5, TimeUnit.SECONDS)!!.setReadListener { read.add(String(it)) }
            client.getOutputStream().write("client 5 here".toByteArray())
            assertEquals("client 5 here", read.poll(5, TimeUnit.SECONDS))
        }
        server.stopServer()
    }

    @Test
    fun dataSentBeforeItsReaderRunsReachesAQueuedClient() {
        val port = ServerSocket(0).use { it.localPort }
        val links = LinkedBlockingQueue<TcpServer.ClientLinkApi>()
        val server = TcpServer()
        server.startServer(port) { links.add(it) }
        // Four clients that stay hold the pool's readers, so the fifth waits for one.
        val held = List(4) { connect(port)!!.also { links.poll(5, TimeUnit.SECONDS)!! } }
        connect(port)!!.use { client ->
            links.poll(5, TimeUnit.SECONDS)!!.sendData("welcome".toByteArray())
            client.soTimeout = 5000
            assertEquals("welcome", String(client.getInputStream().readNBytes(7)))
        }
        // Closing the held clients frees their readers before the server stops.
        held.forEach { it.close() }
        server.stopServer()
    }

    /**
     * Retries while the server thread is still binding; null when nobody accepts.
     */
    private fun connect(port: Int, tries: Int = 50): Socket? {
        // Fifty tries with 100 ms between them give about five seconds. Only ConnectException is
        // retried; any other error propagates.
        repeat(tries) {
            try {
                return Socket("127.0.0.1", port)
            } catch (e: ConnectException) {
                Thread.sleep(100)
            }
        }
        return null
    }
}
