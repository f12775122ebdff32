/*
 * RcLink with a longer timeout of 500 instead of 100.
 */
package com.galbedex.rcsdk.link2

class RcLinkSlow : RcLink() {

    override val timeout: Long
        get() = 500
}
