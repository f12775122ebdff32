package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.RcPort
import com.galbedex.rcsdk.connection.RcSender

/**
 * @Description ：TCP管道
 */
class TCPPipeline(serverIp: String, serverPort: Int, ping: Boolean) : Pipeline(),
    CommListener {
    /**
     * Fixed at construction, the same key instance for every send and status check. ping is only
     * handed to RcSender.createKey and is not read anywhere else in this class.
     */
    val TCPKey: RcPort =
        RcSender.createKey(serverIp, serverPort, ping)

    override fun getPipelineType(): PipelineType {
        return PipelineType.TCP
    }

    //是否连接
    override fun isConnected(): Boolean {
        return RcSender.isConnected(TCPKey)
    }

    override fun writeData(data: ByteArray) {
        RcSender.send(TCPKey, data)
    }

    // 连接失败
    override fun onConnectFail(exception: SkyException?) {
        // With no listener attached, the event is dropped, not queued.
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
