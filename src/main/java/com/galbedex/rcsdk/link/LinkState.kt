/*
 * A link goes from NONE to CONNECTING, then CONNECTED or CONNECTFAIL.
 */
package com.galbedex.rcsdk.link

/**
 * State of one opened link.
 */
enum class LinkState {
    NONE,
    CONNECTING,
    CONNECTED,
    CONNECTFAIL
}
