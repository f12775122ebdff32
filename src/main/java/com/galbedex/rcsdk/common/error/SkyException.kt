package com.galbedex.rcsdk.common.error

/**
 * SDK error with a numeric code.
 */
open class SkyException(val code: Int, msg: String?) : Exception(msg)
