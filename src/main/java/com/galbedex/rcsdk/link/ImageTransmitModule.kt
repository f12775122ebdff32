/*
 * Manages the remote-control link: two channel handles that are opened at construction, plus an
 * AirLink instance. connect registers listeners on both handles and starts a new AirLink, and
 * disconnect removes the listeners and stops it. dispatch sends outgoing data by LinkType.
 * Incoming RC bytes are reassembled by a FrameDecoder that hands frames to RelaySink. AirLink
 * output is passed to SdkRegistry's current request and to its queued listeners that subscribe to
 * AIRLINK_RC or AIRLINK_SKY.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.ChannelHandle
import com.galbedex.rcsdk.connection.HandleRegistry
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.FrameDecoder
import com.galbedex.rcsdk.request.SdkRegistry

class ImageTransmitModule(private val context: Context) : BaseLinkManager() {

    /**
     * Opened once per module; connect and disconnect only add and remove listeners on it.
     */
    private val rcDevice: ChannelHandle? =
        HandleRegistry.open(DefaultConfig.uart3AppName, DefaultConfig.uart3EndpointName)

    /**
     * Data from this handle goes to rc2Listener.
     */
    private val infoDevice: ChannelHandle? =
        HandleRegistry.open(DefaultConfig.uart0AppName, "")

    private var rcDecoder: FrameDecoder? = null

    /**
     * Set only by RC channel callbacks; AirLink state has no effect on it.
     */
    private var connected = false

    private var airLinkModule: AirLink? =null

    override fun connect() {
        // Listeners are registered before AirLink starts, and an AirLink failure is only logged,
        // so the registrations stay in place.
        HandleRegistry.addListener(rcDevice, rcListener)

        HandleRegistry.addListener(infoDevice, rc2Listener)

        try {
            airLinkModule = AirLink()
            // Both listeners are set before startControllers, so the first controller callbacks
            // can reach them.
            airLinkModule?.dataListener = airLinkRcListener
            airLinkModule?.controlListener = airLinkSkyListener
            airLinkModule?.startControllers(context)
        }catch (e:Exception){
            Logger.getInstance().error("连接H16图传模块失败:$e")
        }
    }

    override fun disconnect() {
        HandleRegistry.removeListener(rcDevice, rcListener)

        HandleRegistry.removeListener(infoDevice, rc2Listener)
        try {
            airLinkModule?.stop()
        }catch (e:Exception){
            Logger.getInstance().error("断开H16图传模块失败:$e")
        }
    }

    override val isConnect: Boolean get() {
        return connected
    }

    /**
     * AIRLINK_RC and AIRLINK_SKY both go to handleCommand. Which listener gets the reply depends
     * on the command, not on the type it was sent with. Other types are dropped.
     */
    override fun dispatch(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> {
                HandleRegistry.send(rcDevice, data)
            }

            LinkType.AIRLINK_RC -> {
                airLinkModule?.handleCommand(data)
            }

            LinkType.AIRLINK_SKY -> {
                airLinkModule?.handleCommand(data)
            }

            else -> {}
        }
    }

    private val rc2Listener = Rc2RelayListener()

    private val rcListener = object : CommListener {
        override fun onReadData(data: ByteArray?) {
            data ?: return
            // RC bytes are reassembled into frames by the decoder. Until the first
            // onConnectSuccess, rcDecoder is null and bytes are dropped.
            rcDecoder?.write(data)
        }

        override fun onConnectSuccess() {
            connected = true
            // A fresh decoder is made on each successful connect, and the previous one stopped.
            rcDecoder?.stop()
            rcDecoder = FrameDecoder().also {
                it.setFrameCallback(RelaySink)
                it.start()
            }
            callback?.onRcConnected()
        }

        override fun onConnectFail(e: SkyException) {
            // Only the flag changes; no callback is raised.
            connected = false
        }

        override fun onDisconnect() {
            // The decoder is kept and is replaced on the next successful connect.
            connected = false
            callback?.onRcDisconnect()
        }

    }

    private val airLinkRcListener = AirLinkRcListener()

    /**
     * Receives AirLink dataListener payloads, which are pairing results and signal reports. The
     * current request is served first, then each queued listener. A listener that lists AIRLINK_RC
     * twice receives the data twice.
     */
    class AirLinkRcListener : CommListener {
        override fun onConnectSuccess() {
        }

        override fun onConnectFail(e: SkyException) {
        }

        override fun onDisconnect() {
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            SdkRegistry.currentRequest?.keyCall?.let { listener ->
                listener.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_RC) {
                        listener.onReceive(type, data, data.size)
                    }
                }
            }
            SdkRegistry.listenerQueue.forEach {
                it.keyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_RC) {
                        it.keyCall.onReceive(type, data, data.size)
                    }
                }
            }
        }
    }

    private val airLinkSkyListener = AirLinkSkyListener()

    /**
     * Same fan-out for AIRLINK_SKY, which carries AirLink controlListener payloads, namely the
     * UART baudrate replies.
     */
    class AirLinkSkyListener : CommListener {
        override fun onConnectSuccess() {
        }

        override fun onConnectFail(e: SkyException) {
        }

        override fun onDisconnect() {
        }

       override fun onReadData(data: ByteArray?) {
            data ?: return
            SdkRegistry.currentRequest?.keyCall?.let { listener ->
                listener.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_SKY) {
                        listener.onReceive(type, data, data.size)
                    }
                }
            }
            SdkRegistry.listenerQueue.forEach {
                it.keyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_SKY) {
                        it.keyCall.onReceive(type, data, data.size)
                    }
                }
            }
        }
    }
}
