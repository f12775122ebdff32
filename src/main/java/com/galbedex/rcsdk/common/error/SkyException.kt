/*
 * Base of the SDK errors; each subclass fixes its own code, from 1 (timeout) to 7 (busy).
 */
package com.galbedex.rcsdk.common.error

/**
 * SDK error with a numeric code; the cause's text becomes the message.
 */
open class SkyException(val code: Int, msg: String?) : Exception(msg) {
    constructor(code: Int, cause: Throwable?) : this(code, cause?.toString()) {
        // initCause keeps the original throwable as the cause; a null cause leaves both message
        // and cause null.
        cause?.let { initCause(it) }
    }
}
