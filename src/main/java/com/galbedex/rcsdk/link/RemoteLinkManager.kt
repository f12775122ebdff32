/*
 * Brings up three links and reports the remote controller as connected once all of them are up.
 * Two serial pipelines, RC and AIRLINK_RC, come from PipelineStore, and one UDP key, AIRLINK_SKY,
 * comes from ConnectionStore; the AT command channel starts alongside them. Each listener records
 * its link's LinkState, reportConnectedIfReady posts one onRcConnected per connect call, and
 * reportDisconnectIfNeeded posts one onRcDisconnect after it. RC bytes pass through a FrameDecoder
 * into RelaySink, while the other two links hand raw bytes to keyCalls subscribed to their type.
 * dispatch routes outgoing bytes by type.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.ConnectionStore
import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcLinkHandle
import com.galbedex.rcsdk.connection.UDPKey
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.CallbackDispatcher
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.FrameDecoder
import com.galbedex.rcsdk.request.SdkRegistry

internal class RemoteLinkManager : BaseLinkManager() {
    /**
     * The three handles are null before connect and after disconnect, and dispatch silently drops
     * data for a null handle.
     */
    private var rcLink: RcLinkHandle? = null
    private var airlinkRcLink: RcLinkHandle? = null
    private var airlinkSkyLink: UDPKey? = null

    private val atChannel = AtCommandChannel()
    /**
     * Receives the status reports built from ^DAPRI and ^DRPRI responses.
     */
    private val rc2Relay = Rc2RelayListener()

    /**
     * A NONE state leaves its link out of the readiness check. connect sets all three states to
     * CONNECTING, and disconnect does not reset them.
     */
    private var rcState = LinkState.NONE
    private var airlinkRcState = LinkState.NONE
    private var skyState = LinkState.NONE

    /**
     * Rebuilt on each RC connect success; until then, RC reads are dropped.
     */
    private var rcDecoder: FrameDecoder? = null
    /**
     * Follows connect and disconnect calls, not whether any link actually came up.
     */
    private var connected = false
    /**
     * Latest connect failure from any link; connect clears it.
     */
    private var lastError: SkyException? = null
    /**
     * True from a posted connected report until the matching disconnect report, so each connection
     * yields at most one disconnect report.
     */
    private var reported = false
    /**
     * Starts true, so nothing is reported before connect clears it. Once it is set again, a link
     * that reconnects later brings no new report until the next connect.
     */
    private var notified = true

    override val isConnect: Boolean
        get() = connected

    // Called after a link fails to connect; does nothing.
    private fun onStateUpdate() {
    }

    // Reports the connection once every link that was opened is connected. The links come up on
    // their own threads, so the check and the report are one step.
    @Synchronized
    private fun reportConnectedIfReady() {
        // Example: RC and AIRLINK_RC are CONNECTED but sky is CONNECTING, so this returns. Sky's
        // success then passes the check. A CONNECTFAIL on any link blocks the report until the
        // next connect.
        val arr = mutableListOf<LinkState>()
        if (rcState != LinkState.NONE) {
            arr.add(rcState)
        }
        if (skyState != LinkState.NONE) {
            arr.add(skyState)
        }
        if (airlinkRcState != LinkState.NONE) {
            arr.add(airlinkRcState)
        }
        if (!arr.all { it == LinkState.CONNECTED }) return
        if (notified) return
        reported = true
        CallbackDispatcher.post { notifyRcConnected() }
        notified = true
    }

    @Synchronized
    private fun reportDisconnectIfNeeded() {
        // If RC and sky both drop, only the first drop posts a report.
        if (!reported) return
        CallbackDispatcher.post { notifyRcDisconnect() }
        reported = false
    }

    private val rcConnListener = object : CommListener {
        override fun onConnectFail(e: SkyException) {
            Logger.getInstance().error("遥控器连接失败：$e")

            lastError = e
            rcState = LinkState.CONNECTFAIL
            onStateUpdate()
        }

        override fun onConnectSuccess() {
            // A fresh decoder whose finished frames go to RelaySink; it is started before the
            // state is marked connected.
            rcDecoder = FrameDecoder().apply {
                setFrameCallback(RelaySink)
            }
            rcDecoder?.start()
            rcState = LinkState.CONNECTED
            Logger.getInstance().info("遥控器连接成功")
            reportConnectedIfReady()
        }

        override fun onDisconnect() {
            // Stops the decoder but leaves rcState as CONNECTED.
            rcDecoder?.stop()
            Logger.getInstance().info("遥控器断开连接")
            reportDisconnectIfNeeded()
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            rcDecoder?.write(data)
        }
    }

    /**
     * AIRLINK_RC bytes are not framed; each read goes straight to every keyCall that lists
     * AIRLINK_RC, in the same order RelaySink uses.
     */
    private val airlinkRcListener = object : CommListener {
        override fun onConnectFail(e: SkyException) {
            lastError = e
            airlinkRcState = LinkState.CONNECTFAIL
            onStateUpdate()
        }

        override fun onConnectSuccess() {
            airlinkRcState = LinkState.CONNECTED
            Logger.getInstance().info("遥控器传输模块连接成功")
            reportConnectedIfReady()
        }

        override fun onDisconnect() {
            Logger.getInstance().info("遥控器传输模块断开")
            reportDisconnectIfNeeded()
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            SdkRegistry.currentRequest?.keyCall?.run {
                linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_RC) {
                        onReceive(type, data, data.size)
                    }
                }
            }
            SdkRegistry.listenerQueue.forEach { k ->
                k.keyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_RC) {
                        k.keyCall.onReceive(type, data, data.size)
                    }
                }
            }
        }
    }

    /**
     * Sky-link counterpart of airlinkRcListener, matching LinkType.AIRLINK_SKY.
     */
    private val skyListener = object : CommListener {
        override fun onConnectFail(e: SkyException) {

            lastError = e

            skyState = LinkState.CONNECTFAIL

            onStateUpdate()
        }

        override fun onConnectSuccess() {
            skyState = LinkState.CONNECTED
            Logger.getInstance().info("接收机传输模块连接成功")
            reportConnectedIfReady()
        }

        override fun onDisconnect() {
            Logger.getInstance().info("接收机传输模块断开")
            reportDisconnectIfNeeded()

        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            SdkRegistry.currentRequest?.keyCall?.run {
                linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_SKY) {
                        onReceive(type, data, data.size)
                    }
                }
            }
            SdkRegistry.listenerQueue.forEach { k ->
                k.keyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_SKY) {
                        k.keyCall.onReceive(type, data, data.size)
                    }
                }
            }
        }
    }

    override fun connect() {
        // Resetting the flags first lets this connection produce its own single connected report.
        lastError = null
        notified = false
        reported = false
        rcLink = PipelineStore.open(DefaultConfig.msm1PortPath, DefaultConfig.msm1BaudRate)
        // CONNECTING is set before the listener is added, so a success delivered during or after
        // addListener is not overwritten. If open returns null, the state stays CONNECTING and the
        // connected report never fires.
        rcState = LinkState.CONNECTING
        rcLink?.let { PipelineStore.addListener(it, rcConnListener) }

        airlinkRcLink = PipelineStore.open(DefaultConfig.msm2PortPath, DefaultConfig.msm2BaudRate)
        airlinkRcState = LinkState.CONNECTING
        airlinkRcLink?.let { PipelineStore.addListener(it, airlinkRcListener) }


        airlinkSkyLink = ConnectionStore.createKey(
            DefaultConfig.h30SkyLinkPort,
            DefaultConfig.h30SkyLinkAddress,
            DefaultConfig.h30SkyLinkPort
        )
        skyState = LinkState.CONNECTING
        airlinkSkyLink?.let { ConnectionStore.addListener(it, skyListener) }

        // The apr and rpr listeners are set before start registers the AT listeners, so reports
        // from the first responses reach RC2 subscribers.
        atChannel.apply {
            rprListener = rc2Relay
            aprListener = rc2Relay
            start(null)
        }

        // Set without waiting for any link callback.
        connected = true
    }

    override fun dispatch(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> rcLink?.let { PipelineStore.send(it, data) }

            LinkType.AIRLINK_RC -> {
                airlinkRcLink?.let {
                    // AIRLINK_RC payloads are also logged as text at error level before being
                    // sent.
                    Logger.getInstance().error(String(data))
                    PipelineStore.send(it, data)
                }
            }

            LinkType.AIRLINK_SKY -> {
                airlinkSkyLink?.let { ConnectionStore.send(it, data) }
            }

            else -> {}
        }
    }

    override fun disconnect() {
        // Listeners are detached before each handle is cleared. This neither posts onRcDisconnect
        // nor resets the link states.
        rcLink?.let { PipelineStore.removeListener(it, rcConnListener) }
        rcLink = null
        rcDecoder?.stop()
        airlinkRcLink?.let { PipelineStore.removeListener(it, airlinkRcListener) }
        airlinkRcLink = null
        airlinkSkyLink?.let { ConnectionStore.removeListener(it, skyListener) }
        airlinkSkyLink = null
        atChannel.stop()
        connected = false
    }

    private fun notifyRcConnected() {
        // With no callback set, the report is dropped.
        callback?.onRcConnected()
    }

    private fun notifyRcDisconnect() {
        callback?.onRcDisconnect()
    }

}
