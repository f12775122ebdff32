package com.galbedex.rcsdk.request

/**
 * All fields start at zero; data is fixed at 15 bytes.
 */
internal class PacketHeader {
    var sourceId = 0 // 源ID
    var targetId = 0 // 目标ID
    var commandId = 0 // 命令ID
    var payloadLength = 0 // 负载长度
    var flags = 0 // 标志位
    var crc: Byte = 0 // 校验和
    var sequence = 0 // 序列号
    var retryCount = 0 // 重试次数
    var status: Byte = 0 // 状态
    var data = ByteArray(15)
}
