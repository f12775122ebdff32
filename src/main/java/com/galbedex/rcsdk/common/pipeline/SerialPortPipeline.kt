/*
 * Presents one serial device, chosen by path and baud rate, as a Pipeline. The key built once at
 * construction routes each send and connection check to PipelineStore. The CommListener callbacks
 * hand events and received bytes on to onCommListener, and skip them while it is null.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcLinkHandle

/**
 * @Description : 串口管道
 */
class SerialPortPipeline(devPath: String, baudrate: Int) : Pipeline(), CommListener {
    var serialPortKey: RcLinkHandle =
        PipelineStore.createKey(devPath, baudrate)
        /**
         * No code here reassigns the key, so every call uses the same one.
         */
        private set

    override fun getPipelineType(): PipelineType {
        return PipelineType.SerialPort
    }

    //是否连接
    override fun isConnected(): Boolean {
        return PipelineStore.isConnected(serialPortKey)
    }

    override fun writeData(data: ByteArray) {
        PipelineStore.send(serialPortKey, data)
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
