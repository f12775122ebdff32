/*
 * Drives the H12 remote controller over a serial port shared through PipelineStore. connect opens
 * the configured port and attaches a listener. On onConnectSuccess a new FrameDecoder starts,
 * every byte read is fed to it, and decoded frames go to RelaySink. The SDK callback gets
 * onRcConnected at most once per connect, and onRcDisconnect only after such a call; both are
 * posted through CallbackDispatcher. dispatch writes only RC-type data to the port.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.PipelineStore
import com.galbedex.rcsdk.connection.RcLinkHandle
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.request.CallbackDispatcher
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.FrameDecoder

class H12Device : BaseLinkManager() {

    /**
     * Set by connect and cleared by disconnect; dispatch and disconnect do nothing while it is
     * null.
     */
    private var transport: RcLinkHandle? = null
    private var state = LinkState.NONE
    /**
     * Replaced on each onConnectSuccess; disconnect and onDisconnect stop it but keep the
     * reference.
     */
    private var decoder: FrameDecoder? = null
    private var connectCallbackPending = false
    private var connected = false
    private var lastError: SkyException? = null
    /**
     * Starts true so notifyConnected posts nothing until connect() resets it. After that the
     * connected callback fires at most once per connect().
     */
    private var notified = true

    /**
     * isConnect() turns true as soon as the port is opened and the listener attached, before
     * onConnectSuccess arrives.
     */
    override fun connect() {
        lastError = null
        notified = false
        connectCallbackPending = false
        // The listener is added after open, so it gets onConnectSuccess at once if the port is
        // already connected, or else when the opening thread succeeds.
        transport = PipelineStore.open(
            DefaultConfig.hs1PortPath,
            DefaultConfig.hs1BaudRate
        )
        state = LinkState.CONNECTING
        transport?.let { PipelineStore.addListener(it, listener) }
        connected = true
    }

    override fun disconnect() {
        // removeListener sends this listener onDisconnect if it was connected, which posts
        // onRcDisconnect after an earlier connected callback. The port closes only when no other
        // listener, such as a data pipeline, still uses it.
        transport?.let { PipelineStore.removeListener(it, listener) }
        transport = null
        decoder?.stop()
        connected = false
    }

    private fun handleConnectFail() {
    }

    private fun dispatchRcConnected() {
        callback?.onRcConnected()
    }

    private fun dispatchRcDisconnect() {
        callback?.onRcDisconnect()
    }

    private val listener = object : CommListener {
        override fun onReadData(data: ByteArray?) {
            // Until the first onConnectSuccess, decoder is null and incoming bytes are dropped.
            data ?: return
            decoder?.write(data)
        }

        override fun onConnectSuccess() {
            // Each connection gets a fresh decoder, so decoding state from an earlier session is
            // not carried over.
            decoder = FrameDecoder().also {
                it.setFrameCallback(RelaySink)
                it.start()
            }
            state = LinkState.CONNECTED
            Logger.getInstance().info("遥控器连接成功")
            notifyConnected()
        }

        override fun onConnectFail(e: SkyException) {
            Logger.getInstance().error("遥控器连接失败：$e")
            lastError = e
            state = LinkState.CONNECTFAIL
            handleConnectFail()
        }

        override fun onDisconnect() {
            decoder?.stop()
            Logger.getInstance().info("遥控器断开连接")
            notifyDisconnected()
        }

    }

    // Reports the connection once, when every tracked link state is CONNECTED
    private fun notifyConnected() {
        val list = ArrayList<LinkState>()
        // With state NONE the list stays empty, so any() returns false and the check passes.
        if (state != LinkState.NONE)
            list.add(state)
        if (list.any { it != LinkState.CONNECTED }) return
        if (!notified) {
            // Marks that a connected callback went out, so exactly one disconnect callback can
            // pair with it.
            connectCallbackPending = true
            CallbackDispatcher.post  {
                dispatchRcConnected()
            }
            // Set after posting, so a second onConnectSuccess within the same connect posts
            // nothing.
            notified = true
        }
    }

    private fun notifyDisconnected() {
        // A disconnect with no prior connected callback is not reported. Clearing the flag keeps a
        // second onDisconnect from reporting again.
        if (connectCallbackPending)
            CallbackDispatcher.post  {
                dispatchRcDisconnect()
            }
        connectCallbackPending = false
    }

    override fun dispatch(type: LinkType, data: ByteArray) {
        // Only RC data goes out on this port; other types are ignored, and nothing is sent once
        // disconnect() clears transport.
        when (type) {
            LinkType.RC -> {
                transport?.let { PipelineStore.send(it, data) }
            }

            else -> {}
        }
    }

    override val isConnect: Boolean get() {
        return connected
    }
}
