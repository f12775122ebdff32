/*
 * Receive-only link for RC2 frames. send does nothing, and every incoming frame is stored whole as
 * lastData and reported as success, with no check of its content.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException

class Rc2Link : BaseLink() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC2)

    private var receivedData: ByteArray = ByteArray(0)
    override val lastData: ByteArray
        get() = receivedData

    override fun send(data: ByteArray) {

    }

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        try {
            receivedData = receiveData
            notifySuccess()
        } catch (e: Exception) {
            onError(
                SkyException(
                    0,
                    e.toString(),
                )
            )
        }
    }
}
