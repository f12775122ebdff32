package com.galbedex.rcsdk.codec

/**
 * One codec per parameter; decode always receives the raw response bytes.
 */
interface ParamCodec<T> {
    /**
     * 构造一个“查询某个参数”的命令字节（读操作）
     * 如果不支持从 Airlink 读取这个值，则返回 ByteArray(0)
     */
    fun buildQuery(): ByteArray

    /**
     * 写操作编码，用于set命令
     */
    fun encode(value: T?): ByteArray

    /**
     * 读操作解析，用于从响应包里提取真实字段
     */
    fun decode(response: ByteArray): T
}
