/*
 * Runs offline firmware upgrades through UpgradeManager and checks the sequence of UpgradeInfo
 * updates they produce. The listener added before each test pours updates into a queue. start
 * launches an upgrade and returns the start callback's error, and run then reads updates up to the
 * IDLE that ends that run. T31 tests run an FTP server on port 21 of a per-process loopback
 * address, with a T31Module answering there. USB tests init the SDK with a UsbHost around a
 * UsbSerialDevice, which keeps the firmware it receives.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener
import com.galbedex.rcsdk.common.upgrade.UpgradeParam
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.IDLE
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.INITIALIZING
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.TRANSFERRING
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.TRANSFER_FAILED
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.TRANSFER_SUCCESS
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.UPGRADE_FAILED
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.UPGRADE_SUCCESS
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.UPGRADING
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.standin.T31Module
import com.galbedex.rcsdk.standin.UsbHost
import com.galbedex.rcsdk.standin.UsbSerialDevice
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Firmware upgrades through UpgradeManager: a T31 module (UDP stand-in and an FTP server) on a
 * loopback address of this run's own, so that its ports, FTP's 21 among them, are free; and a
 * device behind a stand-in USB host.
 */
@RunWith(RobolectricTestRunner::class)
class UpgradeManagerTest {
    private val updates = LinkedBlockingQueue<UpgradeInfo>()
    private val listener = UpgradeInfoListener { updates.put(it) }
    private val pid = ProcessHandle.current().pid()
    /**
     * Maps the pid into 127.8.x.y. For example, pid 12345 gives 12345/250 = 49, and 49 % 250 = 49;
     * 12345 % 250 = 95, plus 2 is 97; so the address is 127.8.49.97. The last part stays between 2
     * and 251.
     */
    private val host = "127.8.${pid / 250 % 250}.${pid % 250 + 2}"
    /**
     * The FTP server stores uploads here; it is deleted after each test.
     */
    private val ftpRoot = Files.createTempDirectory("t31").toFile()
    private val firmware = File.createTempFile("firmware", ".bin").apply {
        // A seeded Random gives the same 1300 bytes on every run, and they are compared byte for
        // byte after the upgrade.
        writeBytes(Random(8).nextBytes(1300))
        deleteOnExit()
    }

    @Before
    fun listen() = UpgradeManager.addUpgradeInfoListener(listener)

    @After
    fun stopListening() {
        UpgradeManager.removeUpgradeInfoListener(listener)
        ftpRoot.deleteRecursively()
    }

    @Test
    fun t31UpgradeUploadsTheFirmwareAndEndsInSuccess() = withFtpServer {
        T31Module(host, ftpRoot).use {
            // A null ip is rejected at start. A second start while the first is running must give
            // BusyException.
            assertTrue(start(ComponentType.T31, null) is InvalidArgumentExecption)
            assertNull(start(ComponentType.T31, host))
            assertTrue(start(ComponentType.T31, host) is BusyException)
            // run blocks until this upgrade's closing IDLE.
            val run = run()
            assertEquals(
                listOf(INITIALIZING, TRANSFERRING, TRANSFER_SUCCESS, UPGRADING, UPGRADE_SUCCESS, IDLE),
                run.map { it.state })
            // Index 4 is UPGRADE_SUCCESS in the list above, and it must report 100.
            assertEquals(100, run[4].progress)
            // The firmware must land under the upgrade directory of ftpRoot, named after the
            // filename given to UpgradeParam.
            assertArrayEquals(firmware.readBytes(), File(ftpRoot, "mnt/mtd/upgrade/fw.bin").readBytes())
        }
    }

    @Test
    fun t31ModuleThatNeverAnswersTheUpgradeCommandFails() = withFtpServer {
        // No T31Module runs here, so the upload goes through but nothing answers the upgrade
        // command that follows.
        assertNull(start(ComponentType.T31, host))
        // The second-to-last update is the one just before the closing IDLE.
        val failed = run().let { it[it.size - 2] }
        assertEquals(UPGRADE_FAILED, failed.state)
        assertEquals(5003, failed.error?.code)
    }

    @Test
    fun usbUpgradeSendsEveryBlockAndResendsARefusedOne() {
        // The device is set to refuse one block through garbleOnce. At the end it must read -1 and
        // the firmware must still arrive whole.
        val device = usbDevice().apply { garbleOnce = 2 }
        // A firmware path that does not exist is rejected when the upgrade starts.
        assertTrue(start(ComponentType.USB, null, "/no/such/firmware") is InvalidArgumentExecption)
        assertNull(start(ComponentType.USB, null))
        val run = run()
        // The first reported progress is 1, and the last four are 98, 99, 100 and 0, with the 0 on
        // the closing IDLE.
        assertEquals(1, run.first().progress)
        assertEquals(listOf(98, 99, 100, 0), run.takeLast(4).map { it.progress })
        assertEquals(UPGRADE_SUCCESS, run[run.size - 2].state)
        assertEquals(-1, device.garbleOnce)
        assertArrayEquals(firmware.readBytes(), device.firmware)
    }

    @Test
    fun usbUpgradeSendsAnImageOfSixDigitsAndFailsWhenItsFileIsGone() {
        val device = usbDevice()
        // 100000 bytes, which is six digits of size.
        val image = File.createTempFile("firmware", ".bin").apply { writeBytes(Random(9).nextBytes(100_000)) }
        assertNull(start(ComponentType.USB, null, image.path))
        assertEquals(UPGRADE_SUCCESS, run().let { it[it.size - 2].state })
        assertArrayEquals(image.readBytes(), device.firmware)
        // The file is read once the device is in its bootloader, a second or more after the start.
        assertNull(start(ComponentType.USB, null, image.path))
        // Deleted after the start call returns but before the file is read.
        image.delete()
        val failed = run().let { it[it.size - 2] }
        assertEquals(TRANSFER_FAILED to 5002, failed.state to failed.error?.code)
    }

    @Test
    fun listenerAddedTwiceHearsOnceAndARemovedOneHearsNothingMore() {
        // The first listener removes itself on its first update; the others must still hear it.
        val heard = LinkedBlockingQueue<UpgradeInfo>()
        // The default listener is removed so that the self-removing listener is registered first,
        // ahead of listener.
        UpgradeManager.removeUpgradeInfoListener(listener)
        UpgradeManager.addUpgradeInfoListener(object : UpgradeInfoListener {
            override fun onUpdated(upgradeInfo: UpgradeInfo) {
                heard.put(upgradeInfo)
                UpgradeManager.removeUpgradeInfoListener(this)
            }
        })
        UpgradeManager.addUpgradeInfoListener(listener)
        // Added a second time; it must still hear each update only once.
        UpgradeManager.addUpgradeInfoListener(listener)
        // No FTP server answers on the address, so the upload fails.
        assertNull(start(ComponentType.T31, host))
        val run = run()
        assertEquals(listOf(INITIALIZING, TRANSFERRING, TRANSFER_FAILED, IDLE), run.map { it.state })
        assertEquals(5002, run[2].error?.code)
        // A second delivery to listener would leave extra updates here after run drained one copy
        // of each.
        assertTrue(updates.isEmpty())
        // The self-removing listener heard only the first update.
        assertEquals(listOf(INITIALIZING), heard.map { it.state })
    }

    private fun usbDevice() = UsbSerialDevice("/dev/bus/usb/001/002").also { device ->
        RCSDKManager.initSDK(UsbHost(RuntimeEnvironment.getApplication(), device).context, object : SDKManagerCallBack {
            override fun onRcConnected() {}
            override fun onRcConnectFail(error: SkyException) {}
            override fun onRcDisconnect() {}
        })
    }

    private fun start(type: ComponentType, ip: String?, path: String = firmware.path): SkyException? {
        val result = LinkedBlockingQueue<Optional<SkyException>>()
        val param = UpgradeParam.Builder().ip(ip).filename("fw.bin").build()
        // Optional carries a null success through the queue, which refuses null.
        UpgradeManager.startOfflineUpgrade(type, param, path) { result.put(Optional.ofNullable(it)) }
        // The !! fails the test when no start callback arrives within 5 seconds.
        return result.poll(5, TimeUnit.SECONDS)!!.orElse(null)
    }

    /**
     * The updates of one run, up to the IDLE that ends it. A USB start resets its upgrader first,
     * which reports IDLE before the run.
     */
    private fun run(): List<UpgradeInfo> {
        val run = ArrayList<UpgradeInfo>()
        while (run.lastOrNull()?.state != IDLE) {
            // takeIf drops an IDLE that arrives before any other update, and continue skips it.
            // For example, IDLE, INITIALIZING, …, IDLE keeps everything from INITIALIZING on. Each
            // poll waits up to 20 seconds, and the !! fails the test when nothing arrives.
            run += updates.poll(20, TimeUnit.SECONDS)!!.takeIf { run.isNotEmpty() || it.state != IDLE } ?: continue
        }
        return run
    }

    /**
     * The module's FTP server on port 21 of [host], storing into [ftpRoot].
     */
    private fun withFtpServer(block: () -> Unit) {
        // Creates the directory that the uploaded fw.bin is expected to land in.
        File(ftpRoot, "mnt/mtd/upgrade").mkdirs()
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().apply {
            serverAddress = host
            port = 21
        }.createListener())
        factory.userManager.save(BaseUser().apply {
            // The user name and password are taken from DefaultConfig, so the server and the
            // upgrade share the same login.
            name = DefaultConfig.rootUser
            password = DefaultConfig.ftpPassword
            homeDirectory = ftpRoot.path
            // Write permission lets the upload store fw.bin under the home directory.
            authorities = listOf(WritePermission())
        })
        val server = factory.createServer()
        server.start()
        try {
            block()
        } finally {
            // Stopping in finally frees port 21 on host even when block fails.
            server.stop()
        }
    }
}
