/*
 * A single-method callback, so Kotlin callers can pass a lambda for it.
 */
package com.galbedex.rcsdk.common.callback

import com.galbedex.rcsdk.common.error.SkyException

/**
 * A null error means success.
 */
fun interface CompletionCallback {
    fun onResult(error: SkyException?)
}
