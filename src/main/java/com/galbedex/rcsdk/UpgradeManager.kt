/*
 * Starts offline firmware upgrades for the T31 and USB components, and fans their progress out to
 * registered listeners. Each upgrader is created on first use and kept afterwards. Its own
 * listener logs each update and forwards it to every entry in upgradeInfoListeners.
 * startOfflineUpgrade is synchronized, so two starts cannot interleave. Each start cancels any run
 * already in progress on that upgrader before launching the new one.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener
import com.galbedex.rcsdk.common.upgrade.UpgradeParam
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.CallbackDispatcher
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.upgrade.T31Upgrader
import com.galbedex.rcsdk.upgrade.UsbUpgrader

import java.util.ArrayList
import java.util.Collections

/**
 * 升级模块
 *  [startOfflineUpgrade]
 */
object UpgradeManager {
    /**
     * 升级进度监听集合
     */
    internal val upgradeInfoListeners = Collections.synchronizedList(ArrayList<UpgradeInfoListener>())

    // 持有升级实例
    private var usbUpgrade: UsbUpgrader? = null

    /**
     * 添加升级过程监听
     */
    fun addUpgradeInfoListener(listener: UpgradeInfoListener) {
        // A listener that is already registered is ignored, so it receives each update only once.
        if (upgradeInfoListeners.contains(listener)) {
            return
        }
        upgradeInfoListeners.add(listener)
    }

    /**
     * 移除升级过程监听
     */
    fun removeUpgradeInfoListener(listener: UpgradeInfoListener) {
        upgradeInfoListeners.remove(listener)
    }

    /**
     * Created lazily by the T31 branch and reused on later upgrades.
     */
    private var t31Upgrade: T31Upgrader? = null

    /**
     * 离线升级:采用固件升级包方式
     * @param type
     * - T31   IP传入设备IP "IP"
     * - USB  IP不传，串口波特率115200
     *
     * @param param 存放设备IP与文件名的地方
     * @param filePath 固件升级包路径
     */
    @Synchronized
    fun startOfflineUpgrade(
        type: ComponentType,
        param: UpgradeParam,
        filePath: String,
        callback: CompletionCallback
    ) {
        when (type) {
            ComponentType.T31 -> {
                if (t31Upgrade == null) {
                    t31Upgrade = T31Upgrader()
                    // The listeners are copied into an array before the loop, so a listener may
                    // remove itself inside onUpdated without disturbing the iteration.
                    t31Upgrade?.listener = object : UpgradeInfoListener {
                        override fun onUpdated(upgradeInfo: UpgradeInfo) {
                            Logger.getInstance().log("更新进度 $upgradeInfo")
                            for (listener in upgradeInfoListeners.toTypedArray()) {
                                listener.onUpdated(upgradeInfo)
                            }
                        }
                    }
                }
                // A missing IP is reported asynchronously through CallbackDispatcher and nothing
                // starts. The upgrader created above is still kept.
                if (param.getIP() == null) {
                    CallbackDispatcher.post {
                        callback.onResult(InvalidArgumentExecption("IP cannot null"))
                    }
                    return
                }
                // Any earlier T31 run is cancelled first, so only one transfer uses the upgrader
                // at a time.
                t31Upgrade?.cancel()
                // The argument order is fixed: upgrade port, IP, upgrade port again, FTP port,
                // user, password, filename, then "5000". A null filename becomes an empty string.
                t31Upgrade?.start(
                    filePath,
                    arrayOf(
                        DefaultConfig.t31UpgradePort.toString(),
                        param.getIP().toString(),
                        DefaultConfig.t31UpgradePort.toString(),
                        DefaultConfig.ftpPort.toString(),
                        DefaultConfig.rootUser,
                        DefaultConfig.ftpPassword,
                        param.filename ?: "",
                        "5000"
                    ), callback
                )
            }

            ComponentType.USB -> {
                if (usbUpgrade == null) {
                    usbUpgrade = UsbUpgrader()
                    usbUpgrade?.listener = object : UpgradeInfoListener {
                        override fun onUpdated(upgradeInfo: UpgradeInfo) {
                            Logger.getInstance().log("更新进度 $upgradeInfo")
                            for (listener in upgradeInfoListeners.toTypedArray()) {
                                listener.onUpdated(upgradeInfo)
                            }
                        }
                    }
                }
                usbUpgrade?.cancel()
                // The second argument is the serial baud rate of 115200.
                usbUpgrade?.start(filePath, arrayOf("0", "115200"), callback)
            }

            else -> {
            }
        }
    }
}
