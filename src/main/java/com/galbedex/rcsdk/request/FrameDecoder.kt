/*
 * Turns a byte stream into checked frames: write() appends incoming bytes to a 1 MiB ring buffer,
 * and a background thread started by start() drains it in 1024-byte chunks and runs a byte-by-byte
 * state machine over them. The machine searches for the packetPrefix bytes, then reads a command
 * byte and a length byte, collects that many payload bytes, and compares the next byte with the
 * value CodecUtils.xorChecksum computes over the rebuilt frame. Matching frames go to the callback
 * set with setFrameCallback. One lock serves both the wait/notify hand-off and the parse, so the
 * callback runs with that lock held.
 */
package com.galbedex.rcsdk.request

class FrameDecoder {
    /**
     * Created fresh by each start(), so bytes still unread when the decoder is stopped and
     * restarted are discarded with the old buffer.
     */
    private var ringBuffer: RingBuffer? = null
    private var receiveThread: ReceiveThread? = null
    /**
     * Monitor shared by write() and the receive thread: write notifies it after adding bytes, and
     * the thread waits on it when the buffer is empty.
     */
    private val lock = Object()

    fun start() {
        // A second start while a thread exists does nothing; only stop() clears receiveThread so
        // that a new one can be made.
        if (receiveThread != null) return
        ringBuffer = RingBuffer(1024 * 1024)
        receiveThread = ReceiveThread()
        receiveThread?.start()
    }

    fun stop() {
        // stopThread joins through receiveThread, which is still set at this point, so stop()
        // blocks until run() has returned.
        receiveThread?.stopThread()
        receiveThread = null
    }

    /**
     * Before start the buffer is null and the bytes are dropped, and bytes beyond free space are
     * dropped too. notify wakes the receive thread from wait().
     */
    fun write(bytes: ByteArray) {
        synchronized(lock) {
            ringBuffer?.write(bytes,bytes.size)
            lock.notify()
        }
    }

    /**
     * Called on the receive thread while it holds lock, so a write() from another thread waits
     * until the callback returns.
     */
    internal var frameCallback: ((ByteArray) -> Unit)? = null

    fun setFrameCallback(callback: (ByteArray) -> Unit) {
        frameCallback = callback
    }

    internal inner class ReceiveThread : Thread("RCCmdDecoder") {
        // Running from creation, so a stop that comes before run() starts is not undone.
        @Volatile
        private var isRunning = true
        private val frameBuffer = ReceiveBuffer()
        /**
         * Chunk size for each read from the ring buffer; run() passes 1024 to match.
         */
        private val rxData = ByteArray(1024)
        //最大帧大小定义16KB
        private val maxFrameSize = 16384
        /**
         * Clears the flag and wakes a waiting run() so its loop can see the change, then waits for
         * the thread to end; any exception from join is ignored.
         */
        fun stopThread() {
            isRunning = false
            synchronized(lock) { lock.notify() }
            try {
                receiveThread?.join()
            } catch (_: Exception) {
            }
        }

        override fun interrupt() {
            isRunning = false
            synchronized(lock) { lock.notify() }
            try {
                super.interrupt()
            } catch (_: Exception) {
            }
        }

        public override fun run() {
            // The thread has no Runnable target, so Thread.run does nothing here.
            super.run()
            while (isRunning) {
                synchronized(lock) {
                    // Parsing happens while the lock is held, so write() calls block until the
                    // chunk has been processed.
                    val len = ringBuffer!!.read(rxData, 1024)
                    if (len > 0) {
                        parseFrames(rxData, len)
                    } else {
                        // A stop notified before this wait would be lost, so check again here.
                        if (isRunning) lock.wait()
                    }
                }
            }
        }

        /**
         * In state, 0 searches for the prefix, 10 takes the command byte and 20 the payload
         * length. With readingPayload 1 the parser collects payloadLength payload bytes and counts
         * them in received.
         */
        fun parseFrames(rxData: ByteArray, len: Int) {
            // Parser state lives in frameBuffer.header and persists between calls, so a frame may
            // be split across any number of chunks.
            val header = frameBuffer.header
            var len = len
            var pos = 0
            // pos indexes the next unread byte and len counts the bytes after it; each pass takes
            // one byte first, so payload copies start at pos - 1.
            while (len > 0) {
                val byte = rxData[pos++]
                len--
                // 帧头已解析完成，接收数据部分
                if (header.readingPayload == 1) {
                    // An invalid length abandons the frame; state is already back to prefix
                    // search, so the byte just taken is dropped and scanning resumes with the next
                    // one.
                    if (header.payloadLength > maxFrameSize  || header.payloadLength == 0)  {
                        header.received = 0
                        header.targetId = 0
                        header.readingPayload = 0
                        continue
                    }

                    // len + 1 counts the current byte too. Example: payloadLength 10, received 0,
                    // 4 bytes left counting the current one: 10 > 4, so all 4 are copied, received
                    // becomes 4 and the chunk is used up.
                    if (header.payloadLength - header.received > len + 1) {
                        System.arraycopy(
                            rxData, pos - 1,
                            frameBuffer.buffer, header.received, len + 1
                        )
                        header.received += len+1
                        len = 0
                    } else {
                        // Only the bytes still missing are taken. Example: payloadLength 5,
                        // received 2, 6 bytes left counting the current one: count is 3, pos moves
                        // 2 past the current byte and len drops from 5 to 3, leaving the checksum
                        // byte next.
                        val count = header.payloadLength - header.received
                        System.arraycopy(
                            rxData, pos - 1,
                            frameBuffer.buffer, header.received,
                            count
                        )
                        pos += count - 1
                        header.received += count
                        len -= count - 1
                    }
                    if (header.received == header.payloadLength) {
                        // With no byte left for the checksum, the state is kept; the next call
                        // enters this branch with count 0, which moves pos back to that chunk's
                        // first byte and reads it as the checksum.
                        if (len <= 0) break

                        // The layout is header.prefix, command byte, length byte, payload, checksum. The
                        // checksum slot is still 0 when xorChecksum runs.
                        val frameData =
                            ByteArray(header.prefix.size + 3 + header.payloadLength)
                        System.arraycopy(
                            header.prefix,
                            0,
                            frameData,
                            0,
                            header.prefix.size
                        )
                        var frameindex = header.prefix.size
                        frameData[frameindex] = header.command
                        frameindex++
                        frameData[frameindex] =
                            header.payloadLength.toByte()
                        frameindex++
                        System.arraycopy(
                            frameBuffer.buffer, 0, frameData, frameindex,
                            header.payloadLength
                        )
                        frameindex += header.payloadLength
                        header.checksum = CodecUtils.xorChecksum(frameData)
                        // A mismatching checksum drops the frame without notice; the header is
                        // reset either way.
                        val checksum = rxData[pos++]
                        len--
                        if (checksum == header.checksum) {
                            frameData[frameindex] = header.checksum
                            frameCallback?.invoke(frameData)
                        }
                        header.received = 0
                        header.targetId = 0
                        header.readingPayload = 0
                    }
                    continue
                }
                var index = header.state
                if (index == DefaultConfig.stateFindPrefix) {
                    // After a full match prefixCount stays at the prefix size, so the next search
                    // starts by wrapping it to 0 and overwriting the stored prefix.
                    if (header.prefixCount >= DefaultConfig.packetPrefix.size) header.prefixCount = 0
                    header.prefix[header.prefixCount++] = byte

                    if (prefixMatches(
                            header.prefix,
                            DefaultConfig.packetPrefix,
                            header.prefixCount
                        )
                    ) {
                        if (header.prefixCount == DefaultConfig.packetPrefix.size)
                            header.state=DefaultConfig.stateReadCommand
                    } else {
                        // On a mismatch the oldest stored byte is shifted out and the count drops
                        // by one; the remaining bytes are compared again only when the next byte
                        // arrives.
                        index = header.prefixCount
                        for (i in 1..<index) {
                            header.prefix[i - 1] = header.prefix[i]
                        }
                        header.prefixCount--
                    }
                    continue
                }
                if (index == DefaultConfig.stateReadCommand) {
                    header.command = byte
                    header.state=DefaultConfig.stateReadLength
                }else if (index == DefaultConfig.stateReadLength) {
                    // After the length byte the parser switches to collecting payload, and state
                    // is already set back to prefix search for the frame after this one.
                    header.payloadLength = ByteConverter.byteToInt(byte)
                    header.state = DefaultConfig.stateFindPrefix
                    header.readingPayload = 1
                }
            }
        }

        /**
         * Compares only the first length bytes; length must not exceed the size of either array.
         */
        fun prefixMatches(array1: ByteArray, array2: ByteArray, length: Int): Boolean {
            var i = 0
            while (i < length) {
                if (array1[i] != array2[i]) {
                    return false
                }
                i++
            }
            return true
        }
    }
}
