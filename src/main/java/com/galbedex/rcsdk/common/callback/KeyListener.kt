/*
 * A single-method listener for a value change, usable as a Kotlin lambda.
 */
package com.galbedex.rcsdk.common.callback

/**
 * Receives the previous value (null the first time) and the new one.
 */
fun interface KeyListener<T> {
    fun onValueChange(oldValue: T?, newValue: T)
}
