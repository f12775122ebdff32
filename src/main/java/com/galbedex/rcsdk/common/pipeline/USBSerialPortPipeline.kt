/*
 * Presents one USB virtual serial port, chosen by device name and baud rate, as a Pipeline. Its
 * key is built once at construction, and each send and connection check goes to
 * UsbSerialPortChannel with it. The CommListener callbacks relay events and received bytes to
 * onCommListener, and do nothing while it is null.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.UsbSerialPortChannel
import com.galbedex.rcsdk.connection.UsbSerialPortKey

/**
 * @Description : USB虚拟串口管道
 */
class USBSerialPortPipeline(deviceName: String, baudrate: Int) : Pipeline(),
    CommListener {
    val USBSerialPortKey: UsbSerialPortKey =
        UsbSerialPortChannel.createKey(deviceName, baudrate)

    override fun getPipelineType(): PipelineType {
        return PipelineType.USBSerialPort
    }

    //是否连接
    override fun isConnected(): Boolean {
        return UsbSerialPortChannel.isConnected(USBSerialPortKey)
    }

    override fun writeData(data: ByteArray) {
        UsbSerialPortChannel.send(USBSerialPortKey, data)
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
        // A null data array is passed on unchanged.
        onCommListener?.onReadData(data)
    }
}
