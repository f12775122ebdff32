/*
 * Runs one firmware upgrade at a time for a T31 module over two UDP links and an FTP upload. start
 * checks the arguments, creates the keys and attaches udpListener and infoListener. It also
 * registers the upgrader with TickScheduler. Both listeners hand their work to a single-thread
 * executor, so transfer, onUpgradeAccepted and reply handling run one after another. Shared run
 * state (progressState, waitState, keys, senders, ftpClient) is read and changed under lock, and
 * each change of progressState goes through updateState to the listener as a fixed percentage.
 * Every way a run ends (success, failure, timeout, cancel) goes through reset, which returns the
 * instance to IDLE so start can be called again.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.connection.ConnectionStore
import com.galbedex.rcsdk.connection.UDPKey
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.ByteConverter
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.TickScheduler
import com.galbedex.rcsdk.request.Tickable
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Each run is driven by UDP keys from ConnectionStore. It is registered with TickScheduler while a
 * run is active so tick can enforce the reply timeout.
 *
 * A run: once the command link is bound, the firmware goes to the module over FTP
 * (upgradeDir/fileName, passive and binary); then "AT+UPGRADE <that path>" is sent each second on
 * the command link until the module answers "AT+UPGRADE OK" on it; then the module's "#TP" version
 * read is sent each second on the reply link until its version reply (infoListener) ends the run.
 */
class T31Upgrader : BaseUpgrader(), Tickable {

    private val debugEnabled = true

    private fun log(message: String) {
        if (debugEnabled) {
            Logger.getInstance().debug(message)
        }
    }

    /**
     * Which module reply the run is waiting for. In IDLE, infoListener drops every reply and
     * onUpgradeAccepted ignores "AT+UPGRADE OK".
     */
    enum class WaitState {
        IDLE,
        WAIT_AT_UPGRADE,
        WAIT_AT_INFO,
    }

    /**
     * 每秒重复发送一次指令，直到被停止
     */
    class CommandSender(
        private val key: UDPKey,
        private val command: String
    ) : Thread() {
        /**
         * Cleared by shutdown and checked once per loop pass, so the thread exits after its
         * current send and wait.
         */
        private var running = true
        private val lock = Object()

        /**
         * Clears the flag, then wakes the one-second wait so the loop ends at once instead of
         * after the rest of the second, then joins the thread. If the join throws, it interrupts
         * the thread instead, and any exception from that is dropped.
         */
        fun shutdown() {
            running = false
            try {
                synchronized(lock) {
                    lock.notifyAll()
                }
                join()
            } catch (e: Exception) {
                try {
                    interrupt()
                } catch (e2: Exception) {
                }
            }
        }

        /**
         * Each pass sends the command and then waits up to 1000 ms on the sender's own lock.
         * Exceptions from send or wait are swallowed, so only the running flag stops the loop.
         */
        override fun run() {
            super.run()

            while (running) {
                try {
                    val data = command.toByteArray()
                    ConnectionStore.send(key, data)
                    synchronized(lock) {
                        lock.wait(1000)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * The same upgradeDir/fileName path is used both as the FTP store target and inside the
     * AT+UPGRADE command, so the module is told where the upload went.
     */
    private val upgradeDir = "/mnt/mtd/upgrade"
    /**
     * Total FTP attempts per run, not extra tries: attempts 1..3 with one-second sleeps between
     * them, so at most two sleeps.
     */
    private val maxRetries = 3
    /**
     * Monitor held wherever tick, start, reset, transfer, onUpgradeAccepted and infoListener read
     * or change waitState, startTime, the keys, the senders or ftpClient.
     */
    private val lock = Any()

    /**
     * These connection settings are copied from args in start and stay until the next start; reset
     * does not clear them.
     */
    private var bindPort = 0
    private var ip = ""
    private var port = 0
    private var infoPort = 0
    private var ftpPort = 0
    private var ftpUser = ""
    private var ftpPassword = ""
    private var localPath = ""

    /**
     * commKey is the command link that udpListener listens on. infoKey is the reply link for
     * infoListener and exists only when infoPort > 0. reset sets both back to null.
     */
    private var commKey: UDPKey? = null
    private var infoKey: UDPKey? = null

    /**
     * IDLE means no run; start answers BusyException in any other state.
     */
    private var progressState = UpgradeProgressState.IDLE
    private var waitState = WaitState.IDLE

    /**
     * Set when the AT+UPGRADE sender starts; tick measures the 5000 ms reply timeout from it.
     */
    private var startTime = 0L
    private var infoSender: CommandSender? = null
    private var upgradeSender: CommandSender? = null
    /**
     * A single worker thread, so a long FTP upload delays the handling of any queued "AT+UPGRADE
     * OK" or version reply until it finishes.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Cleared in start. When empty, any version reply counts as success; otherwise the reply must
     * contain it, ignoring case.
     */
    private var infoText = ""
    /**
     * Holds the client of the current upload attempt so reset can log it out and disconnect it
     * while transfer is still running.
     */
    private var ftpClient: FTPClient? = null
    /**
     * Stamped by every updateState; cancel uses it for its two-minute rule.
     */
    private var lastProgressTime = 0L
    private var fileName: String = DefaultConfig.upgradeFileName
    private val versionKey = "version"

    /**
     * The module's version read in its "#TP" protocol: the command, the low byte of its byte sum in
     * hex, then CR LF. The reply carries "#TP" and "VER".
     */
    private val versionQuery = "#TPUD2rVER00".let {
        // sum adds the command's bytes as an Int, and toByte keeps the low 8 bits, which byteToHex
        // turns into the checksum text. The string is built once, when the instance is created.
        it + ByteConverter.byteToHex(it.toByteArray().sum().toByte()) + "\r\n"
    }

    override fun getType(): ComponentType {
        return ComponentType.T31
    }

    /**
     * Copies waitState and startTime under lock and acts on the copies afterwards. Only
     * WAIT_AT_UPGRADE is timed; WAIT_AT_INFO has no timeout here. Example: startTime 10000 and now
     * 15001 give 5001 > 5000, so the run fails with 5003 and resets.
     */
    override fun tick() {
        var waitState = WaitState.IDLE
        var startTime = 0L
        synchronized(lock) {
            waitState = this.waitState
            startTime = this.startTime
        }

        if (waitState == WaitState.WAIT_AT_UPGRADE) {
            val now = System.currentTimeMillis()
            if (now - startTime > 5000) {
                updateState(
                    UpgradeProgressState.UPGRADE_FAILED,
                    SkyException(
                        5003, "AT+UPGRADE timeout"
                    )
                )
                reset()
            }
        }
    }

    /**
     * Maps the current progressState to a fixed step. Any state not listed, including IDLE and
     * every failure state, gives 0. updateState calls this right after setting the new state, so
     * the percent always matches the state being sent.
     */
    fun getProgressPercent(): Int {
        return when (progressState) {
            UpgradeProgressState.INITIALIZING -> 20
            UpgradeProgressState.TRANSFERRING -> 40
            UpgradeProgressState.TRANSFER_SUCCESS -> 60
            UpgradeProgressState.UPGRADING -> 80
            UpgradeProgressState.UPGRADE_SUCCESS -> 100
            else -> 0
        }
    }

    /**
     * Shared teardown for every end of a run. It first sends IDLE, so listeners see, for example,
     * UPGRADE_SUCCESS at 100 followed by IDLE at 0. It then detaches both listeners, closes any
     * FTP client, and clears waitState under lock. It stops the senders after that, and finally
     * leaves TickScheduler so tick stops until the next start.
     */
    fun reset() {
        synchronized(lock) {
            updateState(UpgradeProgressState.IDLE)
            commKey?.let { ConnectionStore.removeListener(it, udpListener) }
            commKey = null
            infoKey?.let { ConnectionStore.removeListener(it, infoListener) }
            infoKey = null

            // May close a client that transfer is still using on the executor, which makes that
            // attempt fail; errors from logout or disconnect are ignored.
            try {
                ftpClient?.logout()
                ftpClient?.disconnect()
            } catch (ignored: Exception) {
            }

            this.waitState = WaitState.IDLE
        }
        // shutdown joins the sender thread, so reset blocks until each sender has left its loop.
        infoSender?.shutdown()
        infoSender = null
        upgradeSender?.shutdown()
        upgradeSender = null

        TickScheduler.getInstance().removeListener(this)
    }

    /**
     * Returns null when idle. In UPGRADING it cancels only if no updateState happened for over two
     * minutes; any other active state returns an error. UPGRADING is entered just before
     * AT+UPGRADE is sent and stays through WAIT_AT_INFO. Example: last update at t, cancel at
     * t+121 s resets and returns null, while at t+60 s it returns an error.
     */
    override fun cancel(): SkyException? {
        var tempState = UpgradeProgressState.IDLE
        synchronized(lock) {
            tempState = this.progressState
        }
        if (tempState == UpgradeProgressState.IDLE) {
            return null
        }
        if (tempState == UpgradeProgressState.UPGRADING) {
            val now = System.currentTimeMillis()

            //升级中超过2分钟时允许取消
            if (now - lastProgressTime > 2 * 60 * 1000) {
                reset()
                return null
            }
            return ErrorException(Exception("The current status cannot be cancelled"))
        }
        return ErrorException(Exception("The current status cannot be cancelled"))
    }

    /**
     * Listener on the reply link. Its connect, failure and disconnect callbacks do nothing, so a
     * reply-link problem does not end the run.
     */
    private val infoListener: CommListener = object : CommListener {
        override fun onConnectFail(error: SkyException) {

        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) {
                return
            }
            val dataStr = String(data)
            log("升级固件(T31)->收到数据2:$dataStr")
            // Decides under lock (0 ignore, 1 success, -1 version mismatch) and acts after
            // releasing it. Only a reply containing both "#TP" and "VER", ignoring case, while in
            // WAIT_AT_INFO counts.
            executor.execute {
                var result = 0
                synchronized(lock) {
                    val state = waitState
                    if (state == WaitState.IDLE) {
                        return@execute
                    }
                    if (state == WaitState.WAIT_AT_INFO && dataStr.contains(
                            "#TP",
                            true
                        ) && dataStr.contains("VER", true)
                    ) {
                        if (TextUtils.isEmpty(infoText) || dataStr.contains(infoText, true)) {
                            result = 1
                        } else {
                            result = -1
                        }
                    }
                }
                try {
                    if (result == 1) {
                        updateState(UpgradeProgressState.UPGRADE_SUCCESS)
                        reset()
                    } else if (result == -1) {
                        // Thrown so a mismatch takes the same path as any other failure:
                        // UPGRADE_FAILED with code 5005, then reset.
                        throw Exception("Upgrade failed, please try again")
                    }
                } catch (e: Exception) {
                    updateState(
                        UpgradeProgressState.UPGRADE_FAILED, SkyException(
                            5005, e
                        )
                    )
                    reset()
                }
            }
        }

        override fun onConnectSuccess() {

        }

        override fun onDisconnect() {

        }

    }

    /**
     * Listener on the command link; it starts the upload on connect and watches for the upgrade
     * acknowledgement.
     */
    private val udpListener: CommListener = object : CommListener {
        // A connect failure in any phase ends the run with INITIALIZ_FAILED, code 5001.
        override fun onConnectFail(error: SkyException) {
            Logger.getInstance().debug("升级固件(T31)->udp连接失败")
            updateState(
                UpgradeProgressState.INITIALIZ_FAILED,
                SkyException(5001, error)
            )
            reset()
        }

        // While a run is active, this moves progressState back to INITIALIZING without touching
        // waitState or the senders. A running transfer then stops at its next state check, and the
        // next onConnectSuccess uploads again.
        override fun onDisconnect() {
            Logger.getInstance().debug("升级固件(T31)->udp断开连接")
            if (progressState != UpgradeProgressState.IDLE) {
                updateState(UpgradeProgressState.INITIALIZING)
            }
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) {
                return
            }
            val dataStr = String(data)
            log("升级固件(T31)->收到数据1:$dataStr")
            // Matched ignoring case. onUpgradeAccepted acts only in WAIT_AT_UPGRADE, so OK replies
            // to the repeated command after the first one are ignored.
            if (dataStr.contains("AT+UPGRADE OK", true)) {
                executor.execute { onUpgradeAccepted() }
            }
        }


        override fun onConnectSuccess() {
            Logger.getInstance().debug("升级固件(T31)->udp连接成功")
            // transfer returns at once unless progressState is INITIALIZING, so a repeated connect
            // during an upload or later phase starts nothing.
            executor.execute { transfer() }
        }
    }

    /**
     * Uploads the firmware, up to maxRetries attempts a second apart; a failure ends the run with
     * TRANSFER_FAILED and code 5002. On success the upgrade command starts (WAIT_AT_UPGRADE).
     */
    private fun transfer() {
        // Moving INITIALIZING to TRANSFERRING under lock means a second queued transfer finds
        // TRANSFERRING and returns.
        synchronized(lock) {
            if (progressState != UpgradeProgressState.INITIALIZING) return
            updateState(UpgradeProgressState.TRANSFERRING)
        }
        var error: Exception? = null
        for (attempt in 1..maxRetries) {
            val client = FTPClient()
            synchronized(lock) {
                // Stops between attempts if reset or a disconnect changed the state. Publishing
                // the client lets reset close it.
                if (progressState != UpgradeProgressState.TRANSFERRING) return
                ftpClient = client
            }
            try {
                // Connect timeout 5 s, socket timeout 10 s.
                client.connectTimeout = 5000
                client.defaultTimeout = 10000
                client.connect(ip, ftpPort)
                // A refused login becomes an IOException carrying the server reply and counts as a
                // failed attempt.
                if (!client.login(ftpUser, ftpPassword)) throw IOException(client.replyString)
                client.setFileType(FTP.BINARY_FILE_TYPE)
                client.enterLocalPassiveMode()
                // use closes the local file stream whether or not storeFile succeeds; a false
                // return counts as a failed attempt.
                val stored = FileInputStream(localPath).use {
                    client.storeFile("$upgradeDir/$fileName", it)
                }
                if (!stored) throw IOException(client.replyString)
                client.logout()
                // Clears the error of earlier attempts. Example: attempt 1 throws, attempt 2
                // succeeds, so error is null and no third attempt runs.
                error = null
                break
            } catch (e: Exception) {
                log("升级固件(T31)->FTP上传失败:$e")
                error = e
                // No sleep after the last attempt.
                if (attempt < maxRetries) Thread.sleep(1000)
            } finally {
                try {
                    client.disconnect()
                } catch (ignored: Exception) {
                }
            }
        }
        synchronized(lock) {
            // Checked again because reset or a disconnect may have happened during the upload. A
            // null commKey means the run was reset, so nothing is started.
            if (progressState != UpgradeProgressState.TRANSFERRING) return
            if (error == null) {
                val key = commKey ?: return
                // Two updates in a row: TRANSFER_SUCCESS at 60, then UPGRADING at 80.
                updateState(UpgradeProgressState.TRANSFER_SUCCESS)
                updateState(UpgradeProgressState.UPGRADING)
                // startTime is set together with WAIT_AT_UPGRADE under lock, so tick never sees
                // the new state with an old start time.
                startTime = System.currentTimeMillis()
                waitState = WaitState.WAIT_AT_UPGRADE
                upgradeSender = CommandSender(key, "AT+UPGRADE $upgradeDir/$fileName\r\n")
                upgradeSender?.start()
                return
            }
            // All attempts failed; error is the exception from the last attempt.
            updateState(UpgradeProgressState.TRANSFER_FAILED, SkyException(5002, error))
        }
        reset()
    }

    /**
     * The module took the upgrade command: the version read replaces it until the module answers.
     */
    private fun onUpgradeAccepted() {
        // Under lock it switches to WAIT_AT_INFO, starts the version read, and takes upgradeSender
        // out of the field. The old sender is shut down only after the lock is released, because
        // shutdown joins its thread. With no infoKey, no version read is sent.
        val sender = synchronized(lock) {
            if (waitState != WaitState.WAIT_AT_UPGRADE) return
            waitState = WaitState.WAIT_AT_INFO
            infoSender = infoKey?.let { CommandSender(it, versionQuery) }
            infoSender?.start()
            upgradeSender.also { upgradeSender = null }
        }
        sender?.shutdown()
    }

    /**
     * Takes no lock itself; some callers hold lock and others do not. Example: TRANSFERRING sends
     * UpgradeInfo(40, TRANSFERRING, null) and stamps lastProgressTime.
     */
    fun updateState(state: UpgradeProgressState, error: SkyException? = null) {
        progressState = state
        lastProgressTime = System.currentTimeMillis()
        val process = getProgressPercent()
        val upgradeInfo = UpgradeInfo(process, state, error)
        dispatchUpgradeInfo(upgradeInfo)
    }

    override fun start(
        filePath: String,
        args: Array<String>?,
        callback: CompletionCallback
    ) {
        Logger.getInstance().info("路径:$filePath")

        // The file must exist and be a regular file before any argument is looked at.
        val file = File(filePath)
        // At least six args are required: bind port, ip, port, FTP port, FTP user, FTP password.
        if (!file.exists() || !file.isFile || args == null || args.size < 6) {
            postResult(
                callback, InvalidArgumentExecption()
            )
            return
        }

        // toIntOrNull gives null for text such as "abc", which fails the check below with
        // InvalidArgumentExecption.
        val bindPort = args[0].toIntOrNull()
        val ip = args[1]
        val port = args[2].toIntOrNull()
        val ftpPort = args[3].toIntOrNull()
        val ftpUser = args[4]
        val ftpPassword = args[5]
        var fileName: String = ""
        var infoPort = 0

        // args[6] (file name) and args[7] (info port) are optional. A missing index is caught,
        // leaving "" and 0, and an unparsable info port also gives 0.
        try {
            fileName = args[6]
        } catch (ignored: Exception) {
        }
        try {
            infoPort = args[7].toIntOrNull() ?: 0
        } catch (ignored: Exception) {
        }
        // The three ports must parse as Int; ip, FTP user and FTP password must be non-empty.
        if (bindPort == null || TextUtils.isEmpty(ip) || port == null || ftpPort == null || TextUtils.isEmpty(
                ftpUser
            ) || TextUtils.isEmpty(ftpPassword)
        ) {
            postResult(
                callback, InvalidArgumentExecption()
            )
            return
        }

        // The busy check and all field writes happen under one lock, so two concurrent starts
        // cannot both pass the IDLE check.
        synchronized(lock) {
            if (progressState != UpgradeProgressState.IDLE) {
                postResult(callback, BusyException())
                return
            }

            this.bindPort = bindPort
            this.ip = ip
            this.port = port
            this.infoPort = infoPort
            this.ftpPort = ftpPort
            this.ftpUser = ftpUser
            this.ftpPassword = ftpPassword
            localPath = filePath
            infoText = ""
            // An empty file name falls back to DefaultConfig.upgradeFileName.
            if (TextUtils.isEmpty(fileName)) {
                fileName = DefaultConfig.upgradeFileName
            }
            this.fileName = fileName
            // Set before the keys and listeners exist, so transfer, which needs INITIALIZING, can
            // go ahead whenever onConnectSuccess arrives.
            updateState(UpgradeProgressState.INITIALIZING)

            commKey =
                ConnectionStore.createKey(
                    bindPort,
                    ip,
                    port
                )
            // If createKey returns null, no listener is attached and the run stays in
            // INITIALIZING.
            commKey?.let { ConnectionStore.addListener(it, udpListener) }
            // A second key, attached to infoListener, is made only when infoPort > 0, using it for
            // both ports, e.g. info port 5000 gives createKey(5000, ip, 5000).
            if (infoPort > 0) {
                val infoKey =
                    ConnectionStore.createKey(
                        infoPort,
                        ip,
                        infoPort
                    )
                this.infoKey = infoKey
                infoKey?.let {
                    ConnectionStore.addListener(
                        it,
                        infoListener
                    )
                }
            }
            // The callback only reports that the run was set up; how the upgrade ends is reported
            // through the listener.
            postResult(callback, null)
        }
        // Registered after the lock is released; reset removes it again.
        TickScheduler.getInstance().addListener(this)
    }
}
