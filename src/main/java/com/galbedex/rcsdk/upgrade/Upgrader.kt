package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener

/**
 * 固件升级器接口，不同链路和不同设备的升级实现都需实现该接口
 */
interface Upgrader {

    /**
     * 获取升级组件的类型
     */
    fun getType(): ComponentType?

    /**
     * 监听固件升级进度，升级的过程都会通过该监听器来回调
     */
    var listener: UpgradeInfoListener?

    /**
     * 开始固件升级
     * @param filePath 固件文件路径
     * @param args 固件升级用到的参数，不同链路和不同设备升级所需的参数不一样
     */
    fun start(filePath: String, args: Array<String>?, callback: CompletionCallback)

    /**
     * 取消固件升级
     */
    fun cancel(): SkyException?

}
