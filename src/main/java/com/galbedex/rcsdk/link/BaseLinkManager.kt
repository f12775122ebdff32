/*
 * Passes data read from a link to the request in flight and to each queued listener whose key call
 * accepts that link type.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.request.SdkRegistry

/**
 * Parent of the remote-controller products; each one overrides dispatch().
 */
abstract class BaseLinkManager : LinkController {
    override var callback: SDKManagerCallBack? = null

    /**
     * Hands data read on one link to the current request and to each queued listener that
     * subscribes to that link type.
     */
    protected fun relay(type: LinkType, data: ByteArray) {
        SdkRegistry.currentRequest?.keyCall?.run {
            if (type in linkTypes) onReceive(type, data, data.size)
        }
        // The queue is copied under its lock and handled outside it, so a callback may change the
        // queue.
        synchronized(SdkRegistry.listenerQueue) { SdkRegistry.listenerQueue.toList() }.forEach {
            if (type in it.keyCall.linkTypes) it.keyCall.onReceive(type, data, data.size)
        }
    }
}
