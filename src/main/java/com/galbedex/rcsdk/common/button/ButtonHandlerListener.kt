/*
 * One result per handled action: which action it was, and whether it succeeded.
 */
package com.galbedex.rcsdk.common.button

/**
 * Told on the main thread how each handled action ended.
 */
interface ButtonHandlerListener {
    fun onButtonActionResult(action: ButtonAction, success: Boolean)
}
