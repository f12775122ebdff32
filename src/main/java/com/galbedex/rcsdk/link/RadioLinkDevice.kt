/*
 * Opens three links on connect. Each link is a DeviceLink that registers itself as a listener with
 * PipelineStore for a serial handle, or with RcSender for a TCP port, and dispatch writes to the
 * link of the given type. Each link keeps its own volatile state and passes its CONNECTED and NONE
 * changes to onStateChanged. That method checks all three states, so the connected event and the
 * disconnect event each post once. RC reads go through a FrameDecoder before relay, while airlink
 * reads are relayed as they arrive.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcLinkHandle
import com.galbedex.rcsdk.connection.RcPort
import com.galbedex.rcsdk.connection.RcSender
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.CallbackDispatcher
import com.galbedex.rcsdk.request.FrameDecoder

/**
 * A remote controller with three links: RC frames on a serial port, and AT text to the radio on
 * the RC side (AIRLINK_RC) and on the sky side (AIRLINK_SKY), each over a serial port
 * ([RcLinkHandle]) or TCP ([RcPort]). Posts one connected event once all three are up, and one
 * disconnect when the first drops.
 */
internal open class RadioLinkDevice(
    rc: RcLinkHandle,
    airlinkRc: Any,
    airlinkSky: Any
) : BaseLinkManager() {

    /**
     * Each key must be an RcLinkHandle or an RcPort. Any other object matches no when branch, so
     * that link registers no listener and stays CONNECTING, and the connected event never posts.
     */
    private val links = mapOf(
        LinkType.RC to DeviceLink(LinkType.RC, rc),
        LinkType.AIRLINK_RC to DeviceLink(LinkType.AIRLINK_RC, airlinkRc),
        LinkType.AIRLINK_SKY to DeviceLink(LinkType.AIRLINK_SKY, airlinkSky)
    )

    /**
     * True from connect() until disconnect(), whatever the links' states; isConnect reports this
     * flag.
     */
    private var connected = false
    private var reported = false

    override val isConnect: Boolean
        get() = connected

    override fun connect() {
        // Cleared first so that a new connect can post its connected event even if the earlier
        // session never posted a disconnect.
        reported = false
        connected = true
        links.values.forEach { it.open() }
    }

    override fun disconnect() {
        // close sets NONE without calling onStateChanged, so an explicit disconnect posts no
        // onRcDisconnect.
        links.values.forEach { it.close() }
        connected = false
    }

    /**
     * A type outside the three links finds no entry, so the data is dropped without error.
     */
    override fun dispatch(type: LinkType, data: ByteArray) {
        links[type]?.write(data)
    }

    /**
     * The three links report independently. Synchronized keeps the check of all states and the
     * reported flag together, so two links connecting at once post a single event.
     */
    @Synchronized
    private fun onStateChanged(state: LinkState) {
        if (state == LinkState.CONNECTED) {
            // Nothing posts until the last of the three is CONNECTED. For example, with RC and
            // AIRLINK_RC up and AIRLINK_SKY still CONNECTING, this returns.
            if (reported || links.values.any { it.state != LinkState.CONNECTED }) return
            reported = true
            CallbackDispatcher.post { callback?.onRcConnected() }
        } else if (state == LinkState.NONE && reported) {
            // Only the first link to drop after the connected event posts, because later drops
            // find reported false. Once all three reconnect, the connected event posts again.
            reported = false
            CallbackDispatcher.post { callback?.onRcDisconnect() }
        }
    }

    private inner class DeviceLink(private val type: LinkType, private val key: Any) : CommListener {
        @Volatile
        var state = LinkState.NONE
        private var decoder: FrameDecoder? = null

        fun open() {
            state = LinkState.CONNECTING
            when (key) {
                is RcLinkHandle -> PipelineStore.addListener(key, this)
                is RcPort -> RcSender.addListener(key, this)
            }
        }

        fun close() {
            when (key) {
                is RcLinkHandle -> PipelineStore.removeListener(key, this)
                is RcPort -> RcSender.removeListener(key, this)
            }
            decoder?.stop()
            state = LinkState.NONE
        }

        fun write(data: ByteArray) {
            when (key) {
                is RcLinkHandle -> PipelineStore.send(key, data)
                is RcPort -> RcSender.send(key, data)
            }
        }

        override fun onConnectSuccess() {
            // RC bytes are reassembled into frames; the radio's AT text is handed on per read.
            if (type == LinkType.RC) {
                decoder = FrameDecoder().also {
                    it.setFrameCallback { frame -> relay(LinkType.RC, frame) }
                    it.start()
                }
            }
            state = LinkState.CONNECTED
            onStateChanged(state)
        }

        /**
         * CONNECTFAIL is not passed to onStateChanged. It only holds back the connected event
         * until the link later succeeds.
         */
        override fun onConnectFail(e: SkyException?) {
            Logger.getInstance().error("$type 连接失败：$e")
            state = LinkState.CONNECTFAIL
        }

        override fun onDisconnect() {
            decoder?.stop()
            state = LinkState.NONE
            onStateChanged(state)
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            // RC bytes read before onConnectSuccess has created a decoder are dropped by the safe
            // call.
            if (type == LinkType.RC) decoder?.write(data) else relay(type, data)
        }
    }
}
