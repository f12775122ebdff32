/*
 * Builds pipelines for serial, TCP, UDP and USB serial links and keeps a shared list of the ones
 * it has connected. The create methods only construct a pipeline, and createPipeline picks the
 * transport and the DefaultConfig settings from the device type and UART. A pipeline then has to
 * go through connectPipeline, which adds it to the list and registers it with the store for its
 * type, and disconnectPipeline undoes both steps. getPipelines hands out a copy of the list, and
 * PayloadManager registers its own pipelines without adding them to this list.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.Uart
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.common.pipeline.PipelineType
import com.galbedex.rcsdk.common.pipeline.SerialPortPipeline
import com.galbedex.rcsdk.common.pipeline.TCPPipeline
import com.galbedex.rcsdk.common.pipeline.UDPPipeline
import com.galbedex.rcsdk.common.pipeline.USBSerialPortPipeline
import com.galbedex.rcsdk.connection.ConnectionStore
import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcSender
import com.galbedex.rcsdk.connection.UsbSerialPortChannel
import com.galbedex.rcsdk.request.DefaultConfig

import java.util.ArrayList
import java.util.Collections

/**
 * 通道管理
 */
object PipelineManager {
    /**
     * The synchronized wrapper keeps single add, remove and copy calls from different threads from
     * corrupting the list; a pipeline connected twice appears in it twice.
     */
    private val pipelines = Collections.synchronizedList(arrayListOf<Pipeline>())

    /**
     * Adds the pipeline to the list before registering it; a pipeline type outside the four
     * branches is neither listed nor registered.
     */
    fun connectPipeline(pipeline: Pipeline) {
        when (pipeline.pipelineType) {
            PipelineType.SerialPort -> {
                pipelines.add(pipeline)
                pipeline as SerialPortPipeline
                PipelineStore.addListener(pipeline.serialPortKey, pipeline)
            }

            PipelineType.UDP -> {
                pipelines.add(pipeline)
                pipeline as UDPPipeline
                ConnectionStore.addListener(pipeline.UDPKey, pipeline)
            }

            PipelineType.TCP -> {
                pipelines.add(pipeline)
                pipeline as TCPPipeline
                RcSender.addListener(pipeline.TCPKey, pipeline)

            }

            PipelineType.USBSerialPort -> {
                pipelines.add(pipeline)
                pipeline as USBSerialPortPipeline
                UsbSerialPortChannel.addListener(pipeline.USBSerialPortKey, pipeline)
            }

            else -> {}
        }
    }

    /**
     * Returns null for device types other than H12, H12Pro, H16, H30 and H20. For the types that
     * check uart, only UART1 selects the second port set, and UART0 or any other value goes to the
     * else branch.
     */
    fun createPipeline(deviceType: DeviceType, uart: Uart = Uart.UART0): Pipeline? {
        return when (deviceType) {
            // H12 is the only device type that gets a serial pipeline here, built from the hs1
            // path and baud rate.
            DeviceType.H12 -> {
                createSerialPipeline(DefaultConfig.hs1PortPath, DefaultConfig.hs1BaudRate)
            }

            DeviceType.H12Pro -> {
                createUDPPipeline(
                    DefaultConfig.h12ProUartBindPort,
                    DefaultConfig.h12ProUartAddress,
                    DefaultConfig.h12ProUartPort
                )
            }

            DeviceType.H16 -> {
                //如果连接的是H16的串口2
                if (uart == Uart.UART1) {
                    // H16 talks to the loopback address and is the only case that sets both filter
                    // flags to true; the other UDP cases go through the three-argument overload.
                    createUDPPipeline(
                        DefaultConfig.h16Uart1BindPort,
                        DefaultConfig.loopbackAddress,
                        DefaultConfig.h16Uart1Port,
                        true,
                        true
                    )
                    //如果连接的是H16的串口1
                } else {
                    createUDPPipeline(
                        DefaultConfig.h16Uart0BindPort,
                        DefaultConfig.loopbackAddress,
                        DefaultConfig.h16Uart0Port,
                        true,
                        true
                    )
                }
            }

            DeviceType.H30 -> {
                //如果连接的是H30的UDP1
                if (uart == Uart.UART1) {
                    // H30 binds locally to the same port number it sends to.
                    createUDPPipeline(
                        DefaultConfig.h30Uart1Port,
                        DefaultConfig.h30UartAddress,
                        DefaultConfig.h30Uart1Port
                    )
                    //如果连接的是H30的UDP0
                } else {
                    createUDPPipeline(
                        DefaultConfig.h30Uart0Port,
                        DefaultConfig.h30UartAddress,
                        DefaultConfig.h30Uart0Port
                    )
                }
            }

            DeviceType.H20 -> {
                if (uart == Uart.UART1) {
                    createUDPPipeline(
                        DefaultConfig.h20Uart1BindPort,
                        DefaultConfig.h20UartAddress,
                        DefaultConfig.h20Uart1Port
                    )
                    //如果连接的是H20的UDP0
                } else {
                    createUDPPipeline(
                        DefaultConfig.h20Uart0BindPort,
                        DefaultConfig.h20UartAddress,
                        DefaultConfig.h20Uart0Port
                    )
                }
            }

            else -> {
                null
            }
        }
    }

    /**
     * Passes on the device type that RCSDKManager reports, so a device type not handled above also
     * yields null.
     */
    fun createPipeline(uart: Uart = Uart.UART0): Pipeline? {
        return createPipeline(RCSDKManager.getDeviceType(), uart)
    }

    fun createSerialPipeline(devPath: String, baudrate: Int): Pipeline {
        return SerialPortPipeline(devPath, baudrate)
    }

    fun createTCPPipeline(
        serverIp: String,
        serverPort: Int,
        ping: Boolean = false
    ): Pipeline {
        return TCPPipeline(serverIp, serverPort, ping)
    }

    fun createUDPPipeline(
        bindPort: Int,
        remoteIp: String,
        remotePort: Int
    ): Pipeline {
        // Fixes filterOutRemoteIP to true and filterOutRemotePort to false.
        return UDPPipeline(bindPort, remoteIp, remotePort, true, false)
    }

    fun createUDPPipeline(
        bindPort: Int,
        remoteIp: String,
        remotePort: Int,
        filterOutRemoteIP: Boolean,
        filterOutRemotePort: Boolean
    ): Pipeline {
        return UDPPipeline(bindPort, remoteIp, remotePort, filterOutRemoteIP, filterOutRemotePort)
    }

    fun createUSBSerialPipeline(
        baudrate: Int
    ): Pipeline {
        // Every pipeline made here gets the fixed first argument "0"; only the baud rate varies.
        return USBSerialPortPipeline("0",baudrate)
    }

    /**
     * Unregisters with the same key that connectPipeline used, then removes the pipeline from the
     * list. remove drops only one occurrence, so a pipeline connected twice stays listed once.
     */
    fun disconnectPipeline(pipeline: Pipeline) {
        when (pipeline.pipelineType) {
            PipelineType.SerialPort -> {
                pipeline as SerialPortPipeline
                PipelineStore.removeListener(pipeline.serialPortKey, pipeline)
                pipelines.remove(pipeline)
            }

            PipelineType.UDP -> {
                pipeline as UDPPipeline
                ConnectionStore.removeListener(pipeline.UDPKey, pipeline)
                pipelines.remove(pipeline)
            }

            PipelineType.TCP -> {
                pipeline as TCPPipeline
                RcSender.removeListener(pipeline.TCPKey, pipeline)
                pipelines.remove(pipeline)
            }

            PipelineType.USBSerialPort -> {
                pipeline as USBSerialPortPipeline
                UsbSerialPortChannel.removeListener(pipeline.USBSerialPortKey, pipeline)
                pipelines.remove(pipeline)
            }

            else -> {}
        }
    }

    fun getPipelines(): ArrayList<Pipeline> {
        // Copies under the list's lock, which gives a snapshot that callers can iterate or change
        // without touching the manager's list.
        return ArrayList(pipelines)
    }
}
