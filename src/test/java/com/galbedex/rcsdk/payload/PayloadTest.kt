package com.galbedex.rcsdk.payload

import android.os.Looper
import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.payload.IPayload
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.standin.PayloadDevice
import com.galbedex.standin.SerialDeviceLink
import com.galbedex.standin.TcpDeviceLink
import com.galbedex.standin.UdpDeviceLink
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.DatagramSocket
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Payloads from PayloadManager, as an app gets them, each on a link to a device stand-in on this
 * machine (UDP and TCP on free loopback ports, a socat pseudo-terminal under /tmp).
 */
@RunWith(RobolectricTestRunner::class)
abstract class PayloadTest {
    val device = PayloadDevice()
    private val links = mutableListOf<Closeable>()

    @Before
    fun pointDevicesHere() {
        // Set before each test, so it is in place before any payload is created.
        System.setProperty(DefaultConfig.DEVICE_HOST_PROPERTY, "127.0.0.2")
    }

    @After
    fun closeAll() {
        // Payloads are dropped before their links close.
        PayloadManager.disconnectAllPayload()
        links.forEach { it.close() }
    }

    fun <L : Closeable> link(link: L): L = link.also { links += it }

    fun udp(type: PayloadType, device: PayloadDevice = this.device): IPayload {
        val link = link(UdpDeviceLink(device))
        return connected(PayloadManager.getUDPPayload(type, freeUdpPort(), "127.0.0.1", link.port)!!)
    }

    fun tcp(type: PayloadType, device: PayloadDevice = this.device): IPayload {
        val link = link(TcpDeviceLink(device))
        return connected(PayloadManager.getTCPPayload(type, "127.0.0.1", link.port)!!)
    }

    fun serial(type: PayloadType, device: PayloadDevice = this.device): IPayload {
        val link = link(SerialDeviceLink(device, ttyPath()))
        return connected(PayloadManager.getSerialPortPayload(type, link.path, 115200)!!)
    }

    fun connected(payload: IPayload): IPayload {
        PayloadManager.connectPayload(payload)
        waitUntil { payload.isConnected() }
        return payload
    }

    companion object {
        private val ttys = AtomicInteger()

        /**
         * Binds port 0 so the system picks a port, reads it and closes the socket.
         */
        fun freeUdpPort() = DatagramSocket(0).use { it.localPort }

        /**
         * Unique per process and per call: in process 1234 the first path ends -1234-1, the next
         * -1234-2.
         */
        fun ttyPath() = "/tmp/rcsdk-payload-${ProcessHandle.current().pid()}-${ttys.incrementAndGet()}"

        /**
         * Runs the main looper meanwhile, so results posted to the main thread arrive.
         */
        fun waitUntil(condition: () -> Boolean) {
            // The condition is checked before the deadline, so a condition that is true on the
            // last try still passes; otherwise the test fails with "timed out" after about 5 s,
            // polling every 10 ms.
            val deadline = System.currentTimeMillis() + 5000
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /**
         * The value the call hands its callback; a failure is thrown.
         */
        fun <T> value(call: (CompletionCallbackWith<T>) -> Unit): T {
            // A blocking queue carries the callback's result from whatever thread calls it to the
            // test thread.
            val results = LinkedBlockingQueue<Result<T>>()
            call(object : CompletionCallbackWith<T> {
                override fun onSuccess(value: T) {
                    results.add(Result.success(value))
                }

                override fun onFailure(error: SkyException) {
                    results.add(Result.failure(error))
                }
            })
            // With no answer in 5 s poll gives null and !! throws NullPointerException; a failure
            // rethrows its SkyException.
            return results.poll(5, TimeUnit.SECONDS)!!.getOrThrow()
        }

        /**
         * The error the call reports, null for success.
         */
        fun result(call: (CompletionCallback) -> Unit): SkyException? {
            val results = LinkedBlockingQueue<Optional<SkyException>>()
            // Wrapped in Optional because success reports a null error and LinkedBlockingQueue
            // rejects null.
            call { results.add(Optional.ofNullable(it)) }
            return results.poll(5, TimeUnit.SECONDS)!!.orElse(null)
        }

        /**
         * Fails the test if the call reports any error.
         */
        fun ok(call: (CompletionCallback) -> Unit) = assertNull(result(call))
    }
}
