/*
 * Transport channels a link uses; LinkRouter chooses among them per device type.
 */
package com.galbedex.rcsdk.link2

enum class LinkType {
    RC,
    RC2,
    AIRLINK_RC,
    AIRLINK_SKY;
}
