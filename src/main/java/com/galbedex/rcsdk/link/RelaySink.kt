/*
 * Fans each byte frame it is given out to every registered keyCall that lists LinkType.RC. As a
 * (ByteArray) -> Unit, it can be passed directly as a frame callback.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.request.SdkRegistry

internal object RelaySink : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        relayToRc(data)
    }

    /**
     * The current request is served first, then each entry in listenerQueue. A keyCall is called
     * once for each RC entry in its linkTypes, so a duplicate entry means a duplicate delivery.
     */
    fun relayToRc(data: ByteArray) {
        SdkRegistry.currentRequest?.keyCall?.run {
            linkTypes.forEach { lt ->
                if (lt == LinkType.RC) {
                    onReceive(lt, data, data.size)
                }
            }
        }
        SdkRegistry.listenerQueue.forEach { k ->
            k.keyCall.linkTypes.forEach { lt ->
                if (lt == LinkType.RC) {
                    k.keyCall.onReceive(lt, data, data.size)
                }
            }
        }
    }
}
