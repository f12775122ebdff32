package com.galbedex.rcsdk.common.button

/**
 * Binds channel [button] (0..15) to [action], handled as [handleButtonMode] says.
 */
data class ButtonConfig(
    val button: Int,
    val action: ButtonAction,
    val handleButtonMode: HandleButtonMode
)
