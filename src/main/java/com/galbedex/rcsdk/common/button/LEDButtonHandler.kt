/*
 * Gives a ButtonHandler for an LED: implementers supply three calls, and the default
 * onHandleButton dispatches to them by action.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.callback.CompletionCallback

/**
 * Maps the LED actions to the LED calls, which report nothing, so the callback gets success once
 * the call is made; other actions are ignored.
 */
interface LEDButtonHandler : ButtonHandler {
    fun onLedOnOrOff()

    fun onLedOn()

    fun onLedOff()

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        when (action) {
            ButtonAction.LED_ON_OR_OFF -> onLedOnOrOff()
            ButtonAction.LED_ON -> onLedOn()
            ButtonAction.LED_OFF -> onLedOff()
            else -> return
        }
        // Reached only after an LED call; ignored actions return earlier and never answer the
        // callback.
        callback.onResult(null)
    }
}
