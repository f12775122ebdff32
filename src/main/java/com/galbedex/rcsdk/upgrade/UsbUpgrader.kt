/*
 * Upgrades a device over a USB serial port, with a FirmwareUpgrader handling the protocol. start
 * checks the device name and baud rate and creates a new FirmwareUpgrader with callbacks. It then
 * opens a serial key whose listener passes every read to the transferer. The transferer's onSend
 * writes back to the same port, and its callbacks become progress states. Completion, error,
 * connect failure, disconnect and cancel all end in reset, which sends IDLE and detaches the
 * listener. State changes are made under lock.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.connection.UsbSerialPortChannel
import com.galbedex.rcsdk.connection.UsbSerialPortKey
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.upgrade2.FirmwareUpgrader
import java.io.File

class UsbUpgrader : BaseUpgrader() {

    private val lock = Any()
    /**
     * IDLE means no run; start answers BusyException in any other state.
     */
    private var state: UpgradeProgressState = UpgradeProgressState.IDLE
    private var usbSession: UsbSerialPortKey? = null
    private var deviceName: String? = null
    private var baudRate: Int? = null
    private var filePath: String = ""
    private var transferer: FirmwareUpgrader? = null
    private var lastActivityTime: Long = 0

    /**
     * process is used only while the state is TRANSFERRING; other states ignore it.
     */
    fun updateState(
        state: UpgradeProgressState,
        error: SkyException? = null,
        process: Int = 0
    ) {
        this.state = state
        val progress = calculateProgress(process)
        val info = UpgradeInfo(progress, state, error)
        dispatchUpgradeInfo(info)
    }

    /**
     * Reads the state already set by updateState, so state must be assigned first. TRANSFERRING
     * maps 0..100 onto 2..98, truncated. For example, 50 gives 2 + 0.5 × 96 = 50, and 33 gives
     * 33.68, which becomes 33.
     */
    private fun calculateProgress(process: Int): Int {
        return when (state) {
            UpgradeProgressState.INITIALIZING -> 1
            UpgradeProgressState.TRANSFERRING -> (2 + process / 100.0f * 96).toInt()
            UpgradeProgressState.TRANSFER_SUCCESS -> 98
            UpgradeProgressState.UPGRADING -> 99
            UpgradeProgressState.UPGRADE_SUCCESS -> 100
            else -> {
                0
            }
        }
    }

    /**
     * Sends IDLE (0) and detaches the serial listener. After this, onSend sees a null session and
     * writes nothing.
     */
    fun reset() {
        synchronized(lock) {
            updateState(UpgradeProgressState.IDLE)
            usbSession?.let { UsbSerialPortChannel.removeListener(it, usbListener) }
            usbSession = null
        }
    }

    override fun getType(): ComponentType {
        return ComponentType.USB
    }

    override fun start(
        filePath: String,
        args: Array<String>?,
        callback: CompletionCallback
    ) {
        Logger.getInstance().info("路径:$filePath")
        val file = File(filePath)
        // At least two args are required: USB device name and baud rate.
        if (!file.exists() || !file.isFile || args == null || args.size < 2) {
            postResult(
                callback,
                InvalidArgumentExecption()
            )
            return
        }

        val deviceName = args[0]
        val baudRate = args[1].toIntOrNull()
        // The baud rate must parse as an Int and the device name must not be empty.
        if (baudRate == null || TextUtils.isEmpty(deviceName)) {
            postResult(
                callback,
                InvalidArgumentExecption()
            )
            return
        }

        synchronized(lock) {
            if (state != UpgradeProgressState.IDLE) {
                postResult(
                    callback,
                    BusyException()
                )
                return
            }
            this.deviceName = deviceName
            this.baudRate = baudRate
            this.filePath = filePath

            updateState(UpgradeProgressState.INITIALIZING)

            transferer = FirmwareUpgrader()
            // Each callback updates the state under lock, so progress from the transferer and the
            // serial listener is applied one update at a time.
            transferer!!.setUpgradeCallback(object : FirmwareUpgrader.UpgradeCallback {
                override fun onStart() {
                    synchronized(lock) {
                        updateState(UpgradeProgressState.TRANSFERRING)
                    }
                }

                override fun onProgress(progress: Int) {
                    synchronized(lock) {
                        updateState(
                            UpgradeProgressState.TRANSFERRING,
                            process = progress
                        )
                    }
                }

                // Sends TRANSFER_SUCCESS 98, UPGRADING 99 and UPGRADE_SUCCESS 100 back to back,
                // then reset sends IDLE 0.
                override fun onComplete() {
                    synchronized(lock) {
                        updateState(UpgradeProgressState.TRANSFER_SUCCESS)
                        updateState(UpgradeProgressState.UPGRADING)
                        updateState(UpgradeProgressState.UPGRADE_SUCCESS)
                    }
                    reset()
                }

                // Writes the transferer's bytes to the current session; flag is not used.
                override fun onSend(datas: ByteArray, flag: Int) {
                    val session = usbSession
                    if (session != null) {
                        UsbSerialPortChannel.send(session, datas)
                        val log = String(datas)
                        Logger.getInstance().debug("USB串口发送数据:$log")
                    }
                }

                // The transferer's message becomes a TRANSFER_FAILED update with code 5002 before
                // reset.
                override fun onError(msg: String) {
                    synchronized(lock) {
                        updateState(
                            UpgradeProgressState.TRANSFER_FAILED,
                            SkyException(5002, msg)
                        )
                    }
                    reset()
                }

                override fun onVersion(name: String, ver: Int) {

                }
            })

            transferer?.setFirmwarePath(filePath)
            // The key is created only after the callbacks and firmware path are set, so the
            // transferer is ready when the first connect or read arrives.
            this.usbSession = UsbSerialPortChannel.createKey(deviceName, baudRate)
            usbSession?.let { UsbSerialPortChannel.addListener(it, usbListener) }
            postResult(callback, null)
        }
    }

    /**
     * Allowed in any state and always returns null.
     */
    override fun cancel(): SkyException? {
        reset()
        return null
    }

    val usbListener: CommListener = object : CommListener {
        override fun onConnectFail(error: SkyException) {
            Logger.getInstance().debug("USB串口连接失败")
            synchronized(lock) {
                updateState(
                    UpgradeProgressState.INITIALIZ_FAILED, SkyException(
                        5001, error
                    )
                )
            }
            reset()
        }

        override fun onReadData(data: ByteArray?) {
            if (data != null) {
                val str = String(data)
                Logger.getInstance().debug("USB串口读到数据:$str")
                // Raw bytes go straight to the transferer, which interprets the device's replies.
                transferer?.onReceive(data)
            }
        }

        override fun onConnectSuccess() {
            Logger.getInstance().debug("USB串口已连接")
            lastActivityTime = System.currentTimeMillis()
            // The exchange starts here: asking for the version is the first thing the transferer
            // is told to do once the port is open.
            transferer?.requestVersion()
        }

        // A disconnect during a run resets it without a failure state, so the listener sees only
        // IDLE with no error.
        override fun onDisconnect() {
            Logger.getInstance().debug("USB串口断开连接")
            val currentState = synchronized(lock) {
                state
            }
            if ((currentState != UpgradeProgressState.IDLE)) {
                reset()
            }
        }
    }

}
