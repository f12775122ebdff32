/*
 * A fresh packet header paired with a 1024-byte receive buffer.
 */
package com.galbedex.rcsdk.request

internal class ReceiveBuffer {
    var header: PacketHeader = PacketHeader()
    var buffer: ByteArray = ByteArray(1024)
}
