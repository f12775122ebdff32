/*
 * Opens a USB CDC serial device through UsbManager and runs it as a reading channel. initialize
 * must run first, or every connect fails. connect picks the device by name, or else the first
 * attached one. It claims the first interface that has both bulk endpoints and sends
 * SET_LINE_CODING to the CDC control interface, or to the data interface when there is none. After
 * that, reads and writes use bulkTransfer on those two endpoints.
 */
package com.galbedex.rcsdk.connection

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

/**
 * Key of a USB serial channel: the device name (any attached device when no device has it) and
 * the baud rate.
 */
data class UsbSerialPortKey(val deviceName: String, val baudrate: Int)

/**
 * USB CDC serial devices, through Android's UsbManager. The app must hold the USB permission for
 * the device.
 */
object UsbSerialPortChannel : ChannelStore<UsbSerialPortKey>() {
    /**
     * Set by initialize; read also uses it to tell a timeout from a detached device.
     */
    private var usbManager: UsbManager? = null

    fun initialize(context: Context) {
        usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    }

    fun createKey(deviceName: String, baudrate: Int): UsbSerialPortKey {
        return UsbSerialPortKey(deviceName, baudrate)
    }

    override fun newChannel(key: UsbSerialPortKey): Channel = UsbChannel(key)

    /**
     * Claims the interface with bulk IN and OUT endpoints and sets the line with CDC
     * SET_LINE_CODING: the baud rate, 1 stop bit, no parity, 8 data bits.
     */
    private class UsbChannel(private val key: UsbSerialPortKey) : ReadingChannel() {
        @Volatile
        private var connection: UsbDeviceConnection? = null
        private var deviceName: String? = null
        private var input: UsbEndpoint? = null
        private var output: UsbEndpoint? = null

        override fun connect() {
            val manager = usbManager ?: throw IOException("UsbSerialPortChannel is not initialized")
            // An unknown name falls back to the first device in the map, whichever that is when
            // several are attached.
            val device = manager.deviceList[key.deviceName]
                ?: manager.deviceList.values.firstOrNull()
                ?: throw IOException("no USB device")
            val name = device.deviceName
            if (!manager.hasPermission(device)) throw IOException("no permission for $name")
            val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            val data = interfaces.firstOrNull {
                bulk(it, UsbConstants.USB_DIR_IN) != null &&
                    bulk(it, UsbConstants.USB_DIR_OUT) != null
            } ?: throw IOException("no bulk interface on $name")
            val control =
                interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: data
            val connection = manager.openDevice(device) ?: throw IOException("cannot open $name")
            // The connection is stored before the claim, so shut closes it even when claiming or
            // setting the line fails.
            this.connection = connection
            // Passing true lets Android detach a kernel driver that holds the interface.
            if (!connection.claimInterface(data, true)) throw IOException("cannot claim $name")
            val baud = key.baudrate
            // The seven bytes are the baud rate in little-endian order, then stop bits, parity and
            // data bits. For example, 115200 gives 00 C2 01 00, then 00, 00, 08.
            val lineCoding = byteArrayOf(
                baud.toByte(), (baud shr 8).toByte(), (baud shr 16).toByte(),
                (baud shr 24).toByte(), 0, 0, 8
            )
            // SET_LINE_CODING: class request 0x20 to the control interface.
            val set = connection.controlTransfer(0x21, 0x20, 0, control.id, lineCoding, 7, 1000)
            if (set < 0) throw IOException("cannot set the baud rate of $name")
            // The endpoints are looked up again on the chosen interface, which was picked for
            // having both, so neither is null.
            deviceName = name
            input = bulk(data, UsbConstants.USB_DIR_IN)
            output = bulk(data, UsbConstants.USB_DIR_OUT)
        }

        private fun bulk(usbInterface: UsbInterface, direction: Int): UsbEndpoint? {
            return (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
                .firstOrNull {
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction
                }
        }

        /**
         * bulkTransfer gives -1 on a timeout too, so the channel ends only once the device is
         * detached. Older Android moves at most 16 KiB per transfer.
         */
        override fun read(buffer: ByteArray): Int {
            val connection = connection ?: return -1
            // At most 16 KiB of the 64 KiB buffer is read per call, waiting up to 200 ms.
            val count = connection.bulkTransfer(input, buffer, minOf(buffer.size, 16384), 200)
            if (count >= 0) return count
            // A device that is still listed gives 0 and the loop retries; a missing device, or a
            // null deviceName, gives -1 and ends the channel.
            return if (usbManager?.deviceList?.containsKey(deviceName) == true) 0 else -1
        }

        override fun write(data: ByteArray) {
            // Waits up to 1 s per write, on the shared writer thread.
            connection?.bulkTransfer(output, data, data.size, 1000)
        }

        override fun shut() {
            connection?.close()
        }
    }
}
