/*
 * Pairs each thermal palette with a one-character string code; find turns a code back into its
 * palette.
 */
package com.galbedex.rcsdk.common.payload

enum class ThermalPalette(val value: String) {
    UNKNOWN("-1"),
    WHITE_HOT("1"),
    SEPIA("3"),
    IRONBOW("4"),
    RAINBOW("5"),
    NIGHT("6"),
    AURORA("7"),
    RED_HOT("8"),
    JUNGLE("9"),
    MEDICAL("A"),
    BLACK_HOT("B"),
    GLORY_HOT("C");

    companion object {
        /**
         * Only exact codes match; null, "-1", "2" or a lowercase "a" all give UNKNOWN.
         */
        fun find(value: String?): ThermalPalette {
            return when (value) {
                "1" -> WHITE_HOT
                "3" -> SEPIA
                "4" -> IRONBOW
                "5" -> RAINBOW
                "6" -> NIGHT
                "7" -> AURORA
                "8" -> RED_HOT
                "9" -> JUNGLE
                "A" -> MEDICAL
                "B" -> BLACK_HOT
                "C" -> GLORY_HOT
                else -> UNKNOWN
            }
        }
    }
}
