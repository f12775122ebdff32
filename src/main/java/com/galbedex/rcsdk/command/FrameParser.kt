/*
 * Splits a byte stream into newline-terminated frames. Each call returns at most one frame and
 * buffers the rest under the instance lock.
 */
package com.galbedex.rcsdk.command

import java.io.ByteArrayOutputStream

/**
 * Joins received bytes into line frames. A frame ends at '\n', which is dropped; a '\r' before it
 * stays. Bytes after the first complete frame are kept for the next call.
 */
class FrameParser {
    private val buffer = ByteArrayOutputStream()

    /**
     * The oldest complete frame, or null while none is complete.
     */
    @Synchronized
    fun parse(data: ByteArray): ByteArray? {
        buffer.write(data)
        val bytes = buffer.toByteArray()
        val end = bytes.indexOf('\n'.code.toByte())
        if (end < 0) return null
        buffer.reset()
        buffer.write(bytes, end + 1, bytes.size - end - 1)
        // With OK\r\nAT buffered, end is 3, so OK\r is returned and AT is kept.
        return bytes.copyOf(end)
    }
}
