package com.galbedex.rcsdk

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.Uart
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.DefaultConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import rcdevice.UartBridge
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A remote controller model end to end against its hardware stand-in ([device], made once the
 * device addresses point at 127.0.0.2), through RCSDKManager as an app calls it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RadioControllerTest<D : AutoCloseable>(private val model: String) {
    /**
     * Set anew in setUp for every test.
     */
    lateinit var device: D
    /**
     * Shared with subclasses; each SDK callback adds one string, which event() takes off in order.
     */
    val events = LinkedBlockingQueue<String>()
    private val callback = object : SDKManagerCallBack {
        override fun onRcConnected() {
            events.add("connected")
        }

        override fun onRcConnectFail(error: SkyException) {
            events.add("fail")
        }

        override fun onRcDisconnect() {
            events.add("disconnected")
        }
    }

    abstract fun makeDevice(): D

    @Before
    fun setUp() {
        // This must come before makeDevice and before the SDK connects.
        System.setProperty(DefaultConfig.DEVICE_HOST_PROPERTY, "127.0.0.2")
        device = makeDevice()
    }

    @After
    fun tearDown() {
        // The SDK is disconnected first, so it stops using the device's ports before they close.
        RCSDKManager.disconnectRC()
        device.close()
    }

    fun connect() {
        // Sets Build.MODEL to the constructor's name, for example "H30", which the H30 test
        // expects to see reported as DeviceType.H30.
        ShadowBuild.setModel(model)
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), callback)
        RCSDKManager.connectToRC()
        assertEquals("connected", event())
    }

    fun event(): String? = events.poll(5, TimeUnit.SECONDS)

    /** The pipeline createPipeline gives for [uart] carries bytes to the air unit's UART and back. */
    fun assertPipelineMovesBytes(uart: Uart, bridge: UartBridge) {
        // The !! fails the test if createPipeline gives no pipeline for this uart.
        val pipeline = PipelineManager.createPipeline(uart)!!
        val received = LinkedBlockingQueue<String>()
        pipeline.setOnCommListener(object : CommListener {
            override fun onConnectFail(exception: SkyException?) {}
            override fun onConnectSuccess() {
                received.add("connected")
            }
            override fun onDisconnect() {}
            override fun onReadData(data: ByteArray) {
                received.add(String(data))
            }
        })
        PipelineManager.connectPipeline(pipeline)
        try {
            // Waiting for "connected" before writing keeps "ping" from being written to a pipeline
            // that is not yet open.
            assertEquals("connected", received.poll(5, TimeUnit.SECONDS))
            pipeline.writeData("ping".toByteArray())
            assertEquals("ping", bridge.fromSdk.poll(5, TimeUnit.SECONDS)?.let { String(it) })
            bridge.toSdk("pong".toByteArray())
            assertEquals("pong", received.poll(5, TimeUnit.SECONDS))
        } finally {
            // Disconnecting in finally closes the pipeline even when an assert fails.
            PipelineManager.disconnectPipeline(pipeline)
        }
    }

    companion object {
        fun waitUntil(condition: () -> Boolean) {
            // The deadline is fixed at 5 seconds; the condition is checked every 10 ms, and the
            // assert fails with "timed out" once the deadline passes.
            val deadline = System.currentTimeMillis() + 5000
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline)
                Thread.sleep(10)
            }
        }

        /** Waits for a listener's first value equal to [expected]; null if none came. */
        fun <T> LinkedBlockingQueue<T>.next(expected: T): T? {
            val deadline = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < deadline) {
                // Values that are not equal to expected are dropped, so earlier readings are
                // skipped. For example, 55 then 52 then 48 returns 48.
                poll(100, TimeUnit.MILLISECONDS)?.let { if (it == expected) return it }
            }
            return null
        }
    }
}
