/*
 * Process-wide shared state: a LinkController, synchronized lists of pending requests and
 * listeners, the current request, the device type and a connection tag.
 */
package com.galbedex.rcsdk.request

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.link.LinkController
import java.util.Collections
import java.util.LinkedList

internal object SdkRegistry {
    var transport: LinkController? = null
    val requestQueue: MutableList<RequestKey> = Collections.synchronizedList(LinkedList())

    /**
     * Volatile so that a change made on one thread is seen by the others.
     */
    @Volatile
    var currentRequest: RequestKey? = null

    val listenerQueue: MutableList<ListenerKey> = Collections.synchronizedList(LinkedList())

    var deviceType = DeviceType.UNKNOWN

    var connectionTag: String = ""
}
