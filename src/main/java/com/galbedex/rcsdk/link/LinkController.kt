/*
 * Declares how a link manager is connected, disconnected, fed outgoing bytes and observed.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.link2.LinkType

internal interface LinkController {
    fun connect()
    fun disconnect()
    fun dispatch(type: LinkType, data: ByteArray)

    var callback: SDKManagerCallBack?
    val isConnect: Boolean
}
