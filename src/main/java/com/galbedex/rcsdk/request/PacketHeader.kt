package com.galbedex.rcsdk.request

/**
 * All fields start at zero; prefix is as long as DefaultConfig.packetPrefix.
 */
internal class PacketHeader {
    var readingPayload = 0 // 1 while the payload is read
    var targetId = 0 // 目标ID
    var commandId = 0 // 命令ID
    var prefixCount = 0 // bytes held in prefix
    var state = 0 // parser state
    var command: Byte = 0 // command byte
    var payloadLength = 0 // payload length
    var received = 0 // payload bytes received
    var checksum: Byte = 0 // computed checksum
    var prefix = ByteArray(DefaultConfig.packetPrefix.size)
}
