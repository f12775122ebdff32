/*
 * Code 6 error; without an argument the message reads invalid argument: null.
 */
package com.galbedex.rcsdk.common.error

/**
 * An argument was refused before anything was sent; the message names it.
 */
class InvalidArgumentExecption(argument: String?) : SkyException(6, "invalid argument: $argument") {
    constructor() : this(null)
}
