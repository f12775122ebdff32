package com.galbedex.rcsdk.common.payload

/**
 * T31 相机网络配置: IPv4 address and gateway.
 */
data class T31NetConfig(val ip: String, val gateway: String)
