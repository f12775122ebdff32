/*
 * Code 5 error whose message is its cause's toString, or null without a cause.
 */
package com.galbedex.rcsdk.common.error

/**
 * The device answered with an error.
 */
class ErrorException(cause: Throwable?) : SkyException(5, cause) {
    constructor() : this(null)
}
