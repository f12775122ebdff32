package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException

/**
 * 链路抽象接口：发送 + 接收 + 结果通知。
 */
interface Link {
    /** 支持的链路类型列表 */
    val linkTypes: Array<LinkType>

    /** 发送数据到对应传输通道 */
    fun send(data: ByteArray)

    /**
     * 分发接收到的字节流。
     *
     * @param linkType 数据来源链路类型
     * @param data     原始数据
     */
    fun onReceive(linkType: LinkType, data: ByteArray, size: Int)

    /** 最近一次接收到的原始数据 */
    val lastData: ByteArray

    /**
     * 注册错误回调。
     */
    var errorCallback: ((SkyException?) -> Unit)?

    /** 通知上层：本次交互成功完成 */
    fun notifySuccess()

    /** 通知上层：本次交互失败 */
    fun onError(e: SkyException)

    /** 本链路的默认超时时间（毫秒）*/
    val timeout: Long
}
