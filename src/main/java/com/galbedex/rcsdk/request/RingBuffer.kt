/*
 * A fixed-size circular byte FIFO whose read, write, reset and available methods all synchronize
 * on one private lock. readIndex and writeIndex chase each other around buffer, and the full and
 * empty flags tell apart the two cases where the indexes are equal. write stores only what fits
 * and read returns only what is stored, and each reports the number of bytes it moved.
 */
package com.galbedex.rcsdk.request

internal class RingBuffer {
    private var capacity = 0
    private var buffer = ByteArray(0)
    private var readIndex = 0
    private var writeIndex = 0
    private var full = false
    private var empty = true

    /**
     * Default capacity is 4 MiB (1024 * 1024 * 4 bytes).
     */
    constructor() {
        capacity = 1024 * 1024 * 4
        buffer = ByteArray(capacity)
    }

    /**
     * fifoSize is used as is; FrameDecoder passes 1 MiB.
     */
    constructor(fifoSize: Int) {
        capacity = fifoSize
        buffer = ByteArray(capacity)
    }

    private val lock = Object()
    fun read(data: ByteArray, length: Int): Int {
        synchronized(lock) {
            var len = length
            val filled = available()
            if (len < 1 || empty || filled == 0) {
                return 0
            }
            // A read that takes everything stored sets empty. Example: 100 bytes stored, length
            // 1024: len becomes 100 and empty is set.
            if (filled > len) {
                empty = false
            } else {
                empty = true
                len = filled
            }
            if (full) {
                full = false
            }
            if (writeIndex > readIndex) {
                System.arraycopy(buffer, readIndex, data, 0, len)
                readIndex += len
            } else {
                // l is the contiguous run up to the end of buffer; a longer read takes the rest
                // from index 0.
                val l: Int = capacity - readIndex
                if (len > l) {
                    System.arraycopy(buffer, readIndex, data, 0, l)
                    System.arraycopy(buffer, 0, data, l, len - l)
                } else {
                    System.arraycopy(buffer, readIndex, data, 0, len)
                }
                readIndex += len
                if (readIndex >= capacity) {
                    readIndex -= capacity
                }
            }
            return len
        }
    }

    fun write(data: ByteArray, length: Int): Int {
        synchronized(lock) {
            var len = length
            val filled = available()
            if (len < 1 || full) {
                return 0
            }
            // Excess bytes are dropped. Example: capacity 8, 5 stored, length 4: 3 free is not
            // more than 4, so full is set and only 3 bytes are written.
            if (capacity - filled > len) full = false else {
                full = true
                len = capacity - filled
            }
            if (empty) {
                empty = false
            }
            val l: Int = capacity - writeIndex
            if (writeIndex >= readIndex) {
                if (l < len) {
                    System.arraycopy(data, 0, buffer, writeIndex, l)
                    // The source offset capacity - writeIndex equals l, so the second copy
                    // continues where the first stopped.
                    System.arraycopy(data, capacity - writeIndex, buffer, 0, len - l)
                    writeIndex = writeIndex + len - capacity
                } else {
                    System.arraycopy(data, 0, buffer, writeIndex, len)
                    if (writeIndex + len < capacity) {
                        writeIndex += len
                    } else {
                        writeIndex = 0
                    }
                }
            } else {
                System.arraycopy(data, 0, buffer, writeIndex, len)
                if (writeIndex + len < capacity) {
                    writeIndex += len
                } else {
                    writeIndex = writeIndex + len - capacity
                }
            }
            return len
        }
    }

    fun reset() {
        synchronized(lock) {
            readIndex = 0
            writeIndex = readIndex
            empty = true
            full = false
        }
    }

    fun available(): Int {
        synchronized(lock) {
            if (empty) return 0
            if (full) return capacity
            // Example: capacity 8, readIndex 6, writeIndex 2: 8 - (6 - 2) = 4 bytes stored.
            return if (writeIndex >= readIndex) writeIndex - readIndex else capacity - (readIndex - writeIndex)
        }
    }
}
