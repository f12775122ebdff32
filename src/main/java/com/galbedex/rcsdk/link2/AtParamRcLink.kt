/*
 * Same AT parameter handling, addressed to the RC airlink instead.
 */
package com.galbedex.rcsdk.link2

class AtParamRcLink : AtParamLink() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_RC)
}
