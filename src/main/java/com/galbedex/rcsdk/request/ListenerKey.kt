/*
 * Data record tying a key id and a Link to a KeyListener and a Runnable.
 */
package com.galbedex.rcsdk.request

import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.link2.Link

data class ListenerKey(
    val keyId: String,
    val keyCall: Link,
    val keyListener: KeyListener<*>,
    val checkRunnable: Runnable
)
