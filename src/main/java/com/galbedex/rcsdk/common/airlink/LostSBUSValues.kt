package com.galbedex.rcsdk.common.airlink

/**
 * SBUS values the air unit outputs on each of its 16 channels when the link is lost (failsafe);
 * every channel starts at the 1500 centre.
 */
data class LostSBUSValues(
    var chan1: Int = 1500,
    var chan2: Int = 1500,
    var chan3: Int = 1500,
    var chan4: Int = 1500,
    var chan5: Int = 1500,
    var chan6: Int = 1500,
    var chan7: Int = 1500,
    var chan8: Int = 1500,
    var chan9: Int = 1500,
    var chan10: Int = 1500,
    var chan11: Int = 1500,
    var chan12: Int = 1500,
    var chan13: Int = 1500,
    var chan14: Int = 1500,
    var chan15: Int = 1500,
    var chan16: Int = 1500
)
