package com.galbedex.rcsdk.request

class FrameDecoder {
    private var ringBuffer: RingBuffer? = null
    private var receiveThread: ReceiveThread? = null
    private val lock = Object()

    /**
     * Does nothing while a receive thread exists; otherwise it allocates a fresh 1 MiB
     * (1,048,576-byte) buffer.
     */
    fun start() {
        if (receiveThread != null) return
        ringBuffer = RingBuffer(1024 * 1024)
        receiveThread = ReceiveThread()
        receiveThread?.start()
    }

    /**
     * stopThread joins receiveThread, so the field is cleared only after the join.
     */
    fun stop() {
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

    internal var frameCallback: ((ByteArray) -> Unit)? = null

    fun setFrameCallback(callback: (ByteArray) -> Unit) {
        frameCallback = callback
    }

    internal inner class ReceiveThread : Thread("RCCmdDecoder") {
        // Running from creation, so a stop that comes before run() starts is not undone.
        @Volatile
        private var isRunning = true
        private val frameBuffer = ReceiveBuffer()
        private val rxData = ByteArray(1024)
        //最大帧大小定义16KB
        private val maxFrameSize = 16384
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
            super.run()
            while (isRunning) {
                synchronized(lock) {
                    // Parsing runs with the lock held, so write() blocks until the chunk is
                    // parsed, and wait() releases the lock.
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
         * In flags, 0 searches for the prefix, 10 takes the crc byte and 20 the payload length.
         * With sourceId 1 the parser collects sequence payload bytes and counts them in
         * retryCount.
         */
        fun parseFrames(rxData: ByteArray, len: Int) {
            val header = frameBuffer.header
            var len = len
            var pos = 0
            while (len > 0) {
                val byte = rxData[pos++]
                len--
                // 帧头已解析完成，接收数据部分
                if (header.sourceId == 1) {
                    // A length of 0 or above 16384 is rejected and the prefix search restarts.
                    if (header.sequence > maxFrameSize  || header.sequence == 0)  {
                        header.retryCount = 0
                        header.targetId = 0
                        header.sourceId = 0
                        continue
                    }

                    // pos - 1 is used because the current byte is already consumed, and len + 1
                    // counts it back in.
                    if (header.sequence - header.retryCount > len + 1) {
                        System.arraycopy(
                            rxData, pos - 1,
                            frameBuffer.buffer, header.retryCount, len + 1
                        )
                        header.retryCount += len+1
                        len = 0
                    } else {
                        val count = header.sequence - header.retryCount
                        System.arraycopy(
                            rxData, pos - 1,
                            frameBuffer.buffer, header.retryCount,
                            count
                        )
                        pos += count - 1
                        header.retryCount += count
                        len -= count - 1
                    }
                    if (header.retryCount == header.sequence) {
                        // If the payload ended exactly at the chunk end, the state stays. On the
                        // next chunk count is 0, so pos steps back one and that chunk's first byte
                        // is read as the checksum.
                        if (len <= 0) break

                        // The layout is header.data, crc byte, length byte, payload, checksum. The
                        // checksum slot is still 0 when xorChecksum runs.
                        val frameData =
                            ByteArray(frameBuffer.header.data.size + 3 + frameBuffer.header.sequence)
                        System.arraycopy(
                            frameBuffer.header.data,
                            0,
                            frameData,
                            0,
                            frameBuffer.header.data.size
                        )
                        var frameindex = frameBuffer.header.data.size
                        frameData[frameindex] = frameBuffer.header.crc
                        frameindex++
                        frameData[frameindex] =
                            frameBuffer.header.sequence.toByte()
                        frameindex++
                        System.arraycopy(
                            frameBuffer.buffer, 0, frameData, frameindex,
                            header.sequence
                        )
                        frameindex += header.sequence
                        header.status = CodecUtils.xorChecksum(frameData)
                        val checksum = rxData[pos++]
                        len--
                        if (checksum == header.status) {
                            frameData[frameindex] = header.status
                            // This runs on the decoder thread with the lock held, and a frame with
                            // a mismatched checksum is dropped without notice.
                            frameCallback?.invoke(frameData)
                        }
                        header.retryCount = 0
                        header.targetId = 0
                        header.sourceId = 0
                    }
                    continue
                }
                var index = header.flags
                if (index == DefaultConfig.defaultZero) {
                    if (header.payloadLength >= DefaultConfig.vendorPrefixCodes.size) header.payloadLength = DefaultConfig.defaultZero
                    header.data[header.payloadLength++] = byte

                    if (prefixMatches(
                            header.data,
                            DefaultConfig.vendorPrefixCodes,
                            header.payloadLength
                        )
                    ) {
                        if (header.payloadLength == DefaultConfig.vendorPrefixCodes.size)
                            header.flags=DefaultConfig.length10
                    } else {
                        // On a mismatch the window shifts left one byte, so a prefix starting
                        // later in it can still match.
                        index = header.payloadLength
                        for (i in 1..<index) {
                            header.data[i - 1] = header.data[i]
                        }
                        header.payloadLength--
                    }
                    continue
                }
                if (index == DefaultConfig.length10) {
                    header.crc = byte
                    header.flags=DefaultConfig.length20
                }else if (index == DefaultConfig.length20) {
                    header.sequence = ByteConverter.convert(byte)
                    header.flags = DefaultConfig.defaultZero
                    header.sourceId = 1
                }
            }
        }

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
