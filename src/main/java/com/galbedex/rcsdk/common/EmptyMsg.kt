package com.galbedex.rcsdk.common

/**
 * Message without content, for action keys.
 */
class EmptyMsg
