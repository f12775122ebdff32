/*
 * Presents one UDP link as a Pipeline. A key is made once from the local bind port, the remote
 * address and port, and the two filter flags. Each send and connection check goes to
 * ConnectionStore with that key. The CommListener callbacks pass events and received bytes on to
 * onCommListener when it is set.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.ConnectionStore
import com.galbedex.rcsdk.connection.UDPKey

/**
 * @Description ：UDP管道
 */
class UDPPipeline(
    bindPort: Int, remoteIp: String, remotePort: Int,
    filterOutRemoteIP: Boolean = true, filterOutRemotePort: Boolean = false
) :
    Pipeline(),
    CommListener {
    /**
     * The filter flags default to true for the remote IP and false for the remote port. They are
     * only passed to ConnectionStore.createKey.
     */
    val UDPKey: UDPKey =
        ConnectionStore.createKey(
            bindPort,
            remoteIp,
            remotePort,
            filterOutRemoteIP,
            filterOutRemotePort
        )

    override fun getPipelineType(): PipelineType {
        return PipelineType.UDP
    }

    //是否连接
    override fun isConnected(): Boolean {
        return ConnectionStore.isConnected(UDPKey)
    }

    override fun writeData(data: ByteArray) {
        ConnectionStore.send(UDPKey, data)
    }

    // 连接失败
    override fun onConnectFail(exception: SkyException?) {
        onCommListener?.onConnectFail(exception)
    }

    // 连接成功
    override fun onConnectSuccess() {
        onCommListener?.onConnectSuccess()
    }

    // 断开连接
    override fun onDisconnect() {
        onCommListener?.onDisconnect()
    }

    // 读取到数据
    override fun onReadData(data: ByteArray?) {
        onCommListener?.onReadData(data)
    }
}
