/*
 * Static helpers in the companion object turn bytes into unsigned ints, hex text and UTF-8
 * strings, and hex text back into ints. Every hex writer goes through byteToInt or a mask, so
 * negative values print as their unsigned low bits.
 */
package com.galbedex.rcsdk.request

/**
 * Byte and hex text conversions. Hex text is uppercase, two digits a byte.
 */
class ByteConverter {
    companion object {
        /**
         * Unsigned value of a byte, 0..255.
         */
        fun byteToInt(byte: Byte): Int = byte.toInt() and 0xFF

        /**
         * Hex text of the bytes, e.g. [0x01, 0xAB] gives "01AB".
         */
        fun toHexString(bytes: ByteArray): String {
            // Capacity is exactly two characters per byte, so the builder never grows.
            val builder = StringBuilder(bytes.size * 2)
            bytes.forEach { builder.append(byteToHex(it)) }
            return builder.toString()
        }

        /**
         * UTF-8 text of the bytes; null when there are no bytes to convert.
         */
        fun bytesToString(bytes: ByteArray?): String? {
            // Only a null array gives null; an empty array gives an empty string.
            bytes ?: return null
            return String(bytes, Charsets.UTF_8)
        }

        /**
         * Uses the unsigned value, so a byte of -1 prints as "FF".
         */
        fun byteToHex(byte: Byte): String = "%02X".format(byteToInt(byte))

        /**
         * Non-hex text throws NumberFormatException.
         */
        fun hexToInt(hex: String): Int = hex.trim().toInt(16)

        // Low byte of value, two hex digits
        fun intToHex(value: Int): String = "%02X".format(value and 0xFF)

        // Low 16 bits of value, four hex digits
        fun intToShortHex(value: Int): String = "%04X".format(value and 0xFFFF)

        // Two's complement for negatives, e.g. -9000 gives "DCD8"
        fun shortToHex(value: Short): String = "%04X".format(value.toInt() and 0xFFFF)
    }
}
