/*
 * A single entry point for every button action; each handler acts on the actions it knows and
 * reports the outcome through the callback.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.callback.CompletionCallback

/**
 * Receives the actions ButtonHelper reads off the RC's button channels. oldValue and newValue are
 * the channel's previous and current values; buttonValues holds all 16 channels.
 */
interface ButtonHandler {
    fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    )
}
