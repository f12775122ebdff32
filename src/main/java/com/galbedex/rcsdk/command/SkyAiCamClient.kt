/*
 * Frames and unframes the AI camera's binary protocol over a transport that subclasses supply
 * through isConnected and writeData. Commands go through sendCmd, which builds a checksummed frame
 * and hands it to a RequestQueue along with a matcher for the cmd | 0x80 answer and a 3 s timeout.
 * Incoming chunks from receiveData collect in a shared buffer, and takeFrames cuts out every
 * complete frame. Target reports go to the listener; all other frames go to the queue, which
 * matches them to the waiting request. Each public command reports through its optional
 * CompletionCallback.
 */
package com.galbedex.rcsdk.command

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.SkyAiCamMsgListener
import com.galbedex.rcsdk.request.RequestQueue
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * AI 相机客户端: target tracking. Binary frames both ways:
 *
 *     0xAA 0x55 | cmd | len | payload (len bytes) | XOR of cmd, len and payload
 *
 * Requests: 0x01 start tracking and 0x02 stop tracking (no payload), 0x03 set target (x1, y1, x2,
 * y2, signed 16-bit big-endian each). The camera answers each with cmd | 0x80 and one status
 * byte: 0 done, anything else refused. While tracking it reports 0x10: a flag byte, then x, y,
 * roll, pitch and yaw, signed 16-bit big-endian each.
 *
 * One request at a time; without an answer within 3 s the request times out.
 */
abstract class SkyAiCamClient {
    /**
     * Pairs each sent command with its answer; every frame that is not a target report is handed
     * here.
     */
    private val asyncRequestHandler = RequestQueue<ByteArray>()
    /**
     * Holds bytes not yet cut into frames, possibly a partial frame; every access locks on it,
     * since chunks may arrive on more than one thread.
     */
    private val buffer = ByteArrayOutputStream()

    /**
     * Volatile, so a listener set on one thread is seen by receiveData on another; null drops
     * target reports.
     */
    @Volatile
    private var onSkyAiCamMsgListener: SkyAiCamMsgListener? = null

    abstract fun isConnected(): Boolean

    abstract fun writeData(cmd: ByteArray)

    fun setOnSkyAiCamMsgListener(listener: SkyAiCamMsgListener?) {
        onSkyAiCamMsgListener = listener
    }

    fun startTracking(callback: CompletionCallback?) {
        sendCmd(CMD_START_TRACKING, ByteArray(0), callback)
    }

    fun stopTracking(callback: CompletionCallback?) {
        sendCmd(CMD_STOP_TRACKING, ByteArray(0), callback)
    }

    fun setTarget(x1: Int, y1: Int, x2: Int, y2: Int, callback: CompletionCallback?) {
        // Each coordinate is truncated to 16 bits, so 40000 goes out as -25536; the 8-byte payload
        // is big-endian, ByteBuffer's default.
        val payload = ByteBuffer.allocate(8)
            .putShort(x1.toShort()).putShort(y1.toShort())
            .putShort(x2.toShort()).putShort(y2.toShort())
            .array()
        sendCmd(CMD_SET_TARGET, payload, callback)
    }

    /**
     * Bytes may come in any chunks; frames with a wrong checksum and bytes outside frames are
     * dropped.
     */
    fun receiveData(data: ByteArray) {
        // Frames are cut out under the lock and handled after it is released, so listener and
        // queue callbacks never run while holding the buffer.
        val frames = synchronized(buffer) {
            buffer.write(data)
            takeFrames()
        }
        frames.forEach { body ->
            val cmd = body[0].toInt() and 0xFF
            // A body is cmd, len, then payload, so the report starts at index 2; its 11 bytes are
            // the flag plus five shorts, and a shorter 0x10 frame goes to the queue instead.
            if (cmd == MSG_TARGET && body.size >= 2 + 11) {
                val b = ByteBuffer.wrap(body, 2, 11)
                onSkyAiCamMsgListener?.onSkyAiCamTarget(
                    b.get().toInt() and 0xFF, b.short.toInt(), b.short.toInt(),
                    b.short.toInt(), b.short.toInt(), b.short.toInt()
                )
            } else {
                // The queue decides whether the frame answers the pending request, using the
                // ResponseCondition built in sendCmd.
                asyncRequestHandler.handleResponse(body)
            }
        }
    }

    /**
     * Complete frames in the buffer as cmd, len and payload; the rest stays for the next chunk.
     */
    private fun takeFrames(): List<ByteArray> {
        val bytes = buffer.toByteArray()
        val frames = mutableListOf<ByteArray>()
        var i = 0
        // Four bytes (two head bytes, cmd, len) are needed before len can be read; fewer stay
        // buffered.
        while (i + 4 <= bytes.size) {
            if (bytes[i] != HEAD_1 || bytes[i + 1] != HEAD_2) {
                i++
                continue
            }
            // Index of the checksum byte: a frame with len 8 starting at i = 0 spans bytes 0..12,
            // so end = 12.
            val end = i + 4 + (bytes[i + 3].toInt() and 0xFF)
            // The checksum byte has not arrived yet, so stop and keep the frame from i for the
            // next chunk.
            if (end >= bytes.size) break
            val body = bytes.copyOfRange(i + 2, end)
            // On a mismatch only one byte is skipped, so a real header inside a false match is
            // still found.
            if (xor(body) == bytes[end]) {
                frames.add(body)
                i = end + 1
            } else {
                i++
            }
        }
        // Bytes before i were either consumed or lay outside any frame and are dropped; bytes from
        // i on stay.
        buffer.reset()
        buffer.write(bytes, i, bytes.size - i)
        return frames
    }

    private fun sendCmd(cmd: Int, payload: ByteArray, callback: CompletionCallback?) {
        // A closed link fails at once with DisconnectException; nothing is queued or written.
        if (!isConnected()) {
            callback?.onResult(DisconnectException())
            return
        }
        // len is a single byte, which fits the 0- and 8-byte payloads sent here.
        val body = byteArrayOf(cmd.toByte(), payload.size.toByte()) + payload
        // Start tracking gives body 01 00, checksum 0x01 and frame AA 55 01 00 01.
        val frame = byteArrayOf(HEAD_1, HEAD_2) + body + xor(body)
        asyncRequestHandler.enqueue(
            RequestQueue.Request(
                0,
                { writeData(frame) },
                object : RequestQueue.ResponseCondition<ByteArray> {
                    override fun onHandle(data: ByteArray): Boolean {
                        // An answer is the frame whose cmd is the request's cmd with bit 7 set:
                        // 0x03 is answered by 0x83.
                        return (data[0].toInt() and 0xFF) == (cmd or ACK)
                    }
                },
                3000L,
                object : RequestQueue.ResponseListener<ByteArray> {
                    override fun onResponse(request: RequestQueue.Request<ByteArray>, data: ByteArray) {
                        // A missing status byte counts as refused.
                        if (data.size > 2 && data[2] == 0.toByte()) {
                            callback?.onResult(null)
                        } else {
                            // A non-zero status, or an answer too short to hold one, becomes an
                            // ErrorException naming the cmd in decimal, for example 3.
                            callback?.onResult(ErrorException(Exception("AI camera refused command $cmd")))
                        }
                    }

                    override fun onResponseTimeout(request: RequestQueue.Request<ByteArray>) {
                        // No matching answer arrived within the 3000 ms passed above.
                        callback?.onResult(TimeoutException())
                    }
                }
            )
        )
    }

    private fun xor(bytes: ByteArray): Byte {
        var x = 0
        // toInt sign-extends each byte, but toByte keeps only the low 8 bits, so the result is the
        // plain byte XOR; empty input gives 0.
        bytes.forEach { x = x xor it.toInt() }
        return x.toByte()
    }

    companion object {
        /**
         * Kept as Byte so they compare directly with array elements.
         */
        private const val HEAD_1 = 0xAA.toByte()
        private const val HEAD_2 = 0x55.toByte()
        private const val CMD_START_TRACKING = 0x01
        private const val CMD_STOP_TRACKING = 0x02
        private const val CMD_SET_TARGET = 0x03
        private const val MSG_TARGET = 0x10
        private const val ACK = 0x80
    }
}
