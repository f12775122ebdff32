/*
 * Holds one callback shared by success and failure: notifySuccess invokes it with null and onError
 * with the exception. timeout is 2000 unless a subclass overrides it.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException

abstract class BaseLink : Link {
    private var callback: ((SkyException?) -> Unit)? = null

    private val timeoutMillis: Long = 2000

    override val timeout: Long
        get() = timeoutMillis

    override var errorCallback: ((SkyException?) -> Unit)?
        get() = callback
        set(value) { callback = value }

    override fun onError(e: SkyException) {
        callback?.invoke(e)
    }

    override fun notifySuccess() {
        callback?.invoke(null)
    }
}
