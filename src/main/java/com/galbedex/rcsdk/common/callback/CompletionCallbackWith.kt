package com.galbedex.rcsdk.common.callback

import com.galbedex.rcsdk.common.error.SkyException

interface CompletionCallbackWith<T> {
    fun onSuccess(value: T)

    fun onFailure(error: SkyException)
}
