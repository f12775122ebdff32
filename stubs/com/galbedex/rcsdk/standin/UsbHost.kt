package com.galbedex.rcsdk.standin

import android.content.Context
import android.content.ContextWrapper
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/**
 * Stand-in for Android's USB host service (UsbManager and UsbDeviceConnection), whose Robolectric
 * shadows cannot carry data in through bulkTransfer. [context] wraps an app's context so that its
 * USB service has [device] attached, with permission granted, as a CDC serial device (a
 * communication interface, and a data interface with bulk IN and OUT endpoints); bulk transfers
 * carry bytes to and from the device, and the line settings are taken as they come.
 */
class UsbHost(base: Context, private val device: UsbSerialDevice) {
    private val usbDevice: UsbDevice = UsbDevice.Builder(
        device.deviceName, 0x1234, 0x5678, UsbConstants.USB_CLASS_COMM, 0, 0, null, null, "1.0",
        arrayOf(UsbConfiguration(1, null, 0, 0).apply {
            setInterfaces(arrayOf(
                usbInterface(0, UsbConstants.USB_CLASS_COMM, UsbEndpoint(0x83, 3, 16, 10)),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0))
            ))
        }), null, false, false, false, false, false
    ).build(object : IUsbSerialReader {
        override fun getSerial(packageName: String?) = "1"
        override fun asBinder() = null
    })

    private val manager = object : UsbManager(base, null) {
        override fun getDeviceList() = hashMapOf(usbDevice.deviceName to usbDevice)
        override fun hasPermission(device: UsbDevice?) = device == usbDevice
        override fun openDevice(device: UsbDevice?): UsbDeviceConnection = Connection(usbDevice)
    }

    val context: Context = object : ContextWrapper(base) {
        // Returns the wrapper, where ContextWrapper would give the base's application context and
        // bypass this USB service.
        override fun getApplicationContext(): Context = this
        override fun getSystemService(name: String): Any? =
            if (name == USB_SERVICE) manager else super.getSystemService(name)
    }

    private fun usbInterface(id: Int, usbClass: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, 0, null, usbClass, 0, 0).apply { setEndpoints(endpoints) }

    private inner class Connection(usbDevice: UsbDevice) : UsbDeviceConnection(usbDevice) {
        override fun claimInterface(intf: UsbInterface?, force: Boolean) = true
        override fun controlTransfer(
            requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int
        ) = length

        /**
         * OUT transfers ignore the timeout and always report every byte sent; Android returns the
         * count sent or a negative value on failure.
         */
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            if (endpoint.direction == UsbConstants.USB_DIR_IN) return device.read(buffer, length, timeout)
            device.write(buffer.copyOf(length))
            return length
        }

        /**
         * Frees nothing; Android's close releases the device.
         */
        override fun close() {
        }
    }
}
