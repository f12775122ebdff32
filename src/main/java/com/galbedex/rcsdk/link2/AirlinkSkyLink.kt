/*
 * RcLink variant whose only declared link type is the AIRLINK_SKY channel.
 */
package com.galbedex.rcsdk.link2

class AirlinkSkyLink : RcLink() {
    override val linkTypes: Array<LinkType> get() {
        return arrayOf(LinkType.AIRLINK_SKY)
    }
}
