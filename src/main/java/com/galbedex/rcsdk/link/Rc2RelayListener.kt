/*
 * Fans out raw, unframed RC2 reads to the current request first and then to every queued listener
 * whose keyCall lists RC2. Each one receives the same array, with its full length as size.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.request.SdkRegistry

/**
 * Forwards every read to the current request and to each queued listener subscribed to
 * LinkType.RC2. Connection events are ignored.
 */
internal class Rc2RelayListener : CommListener {
    override fun onConnectFail(e: SkyException) {
    }

    override fun onConnectSuccess() {
    }

    override fun onDisconnect() {
    }

    override fun onReadData(data: ByteArray?) {
        // A null read is dropped before any listener sees it.
        data?.let {
            // A current request with no link types receives nothing.
            SdkRegistry.currentRequest?.keyCall?.run {
                // A request that lists RC2 twice gets the read twice.
                linkTypes.forEach { type ->
                    if (type == LinkType.RC2) {
                        onReceive(type, it, it.size)
                    }
                }
            }
            SdkRegistry.listenerQueue.forEach { k ->
                val listenerTypes = k.keyCall.linkTypes
                listenerTypes.forEach { type ->
                    if (type == LinkType.RC2) {
                        k.keyCall.onReceive(type, it, it.size)
                    }
                }
            }
        }
    }
}
