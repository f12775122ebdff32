/*
 * Splits a byte stream into framed commands and leftover raw bytes, one byte at a time through a
 * state machine whose state, buffer and counters persist between parse calls. A frame is a 15-byte
 * header, a function byte, a length byte, that many payload bytes, and a final checksum byte. Each
 * complete frame goes to the listener's onCommand as soon as its last byte arrives. Every byte
 * outside a frame, including a partial header that later breaks, is collected and handed to
 * onRawData once at the end of the call.
 */
package com.galbedex.rcsdk.request;

import android.util.Log;

/**
 * Splits an incoming byte stream into header-framed commands and the remaining raw data.
 */
public class RcCommandDecoder {
    public static final String TAG = "RCCmdDecoder2";
    /**
     * Fixed marker that opens every frame; state GOT_HEADER_i means i bytes have matched and the
     * next byte is compared with header[i].
     */
    public final byte[] header = {0x66, 0x65, 0x6e, 0x67, 0x79, 0x69, 0x6e, 0x67, 0x64, 0x69, 0x61, 0x6e, 0x7a, 0x69, 0x3a};
    /**
     * Must stay consistent with currentIndex: in any GOT_HEADER_i state, currentIndex equals i.
     */
    public ParseState state = ParseState.RCCMD_PARSE_STATE_IDLE;
    /**
     * Holds one frame at a time; the largest is 15 + 1 + 1 + 255 + 1 = 273 bytes, so 1024 is never
     * exceeded, and each new frame overwrites the last from index 0.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * While null, completed frames and raw bytes are both dropped without notice.
     */
    public DecodeListener listener = null;
    /**
     * Fields like state, so a frame split across parse calls goes on where the last call left it.
     */
    private int currentIndex = 0;
    /**
     * length is the payload size read from the length byte; received counts payload bytes stored
     * for the current frame.
     */
    private int length = 0, received = 0;

    public RcCommandDecoder() {
    }

    /**
     * Must be called with consecutive chunks of one stream, since a header or frame cut at a chunk
     * boundary is finished by the next call.
     */
    public void parse(byte[] data) {
        // Raw streams, with room for marker bytes held from the last call
        byte[] rdata = new byte[data.length + currentIndex];
        // Write position in rdata; its final value is the length passed to onRawData.
        int rdata_ptr = 0;

        for (byte b : data) {
            switch (state) {
                case RCCMD_PARSE_STATE_IDLE:
                    // A possible header start is held in buffer rather than emitted, because it
                    // may turn out to be raw data.
                    if (b == header[0]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_1;
                        buffer[currentIndex++] = b;
                    } else {
                        rdata[rdata_ptr++] = b;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_1:
                    if (b == header[1]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_2;
                        buffer[currentIndex++] = b;
                    } else {
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                        // The header broke: held bytes and the breaking byte go to raw output in
                        // arrival order, e.g. with 3 bytes held, 4 bytes are appended.
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_2:
                    if (b == header[2]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_3;
                    } else {
                        // Same flush as the first mismatch, plus logging of the state and the
                        // whole current chunk.
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_3:
                    if (b == header[3]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_4;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_4:
                    if (b == header[4]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_5;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_5:
                    if (b == header[5]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_6;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_6:
                    if (b == header[6]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_7;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_7:
                    if (b == header[7]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_8;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_8:
                    if (b == header[8]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_9;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_9:
                    if (b == header[9]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_10;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_10:
                    if (b == header[10]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_11;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_11:
                    if (b == header[11]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_12;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;

                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_12:
                    if (b == header[12]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_13;
                    } else {

                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_13:
                    if (b == header[13]) {
                        buffer[currentIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_14;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_14:
                    if (b == header[14]) {
                        buffer[currentIndex++] = b;
                        // All 15 header bytes matched, so the next byte is taken as the function
                        // byte.
                        state = ParseState.RCCMD_PARSE_STATE_GOT_FUN;
                    } else {
                        System.arraycopy(buffer, 0, rdata, rdata_ptr, currentIndex);
                        rdata_ptr += currentIndex;
                        rdata[rdata_ptr++] = b;

                        currentIndex = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + b + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_FUN:
                    // The function byte is stored as is; its value does not change how the frame
                    // is read.
                    buffer[currentIndex++] = b;
                    state = ParseState.RCCMD_PARSE_STATE_GOT_LEN;
                    break;
                case RCCMD_PARSE_STATE_GOT_LEN:
                    buffer[currentIndex++] = b;
                    // Masking reads the byte as unsigned, so 0x80 gives length 128 instead of
                    // -128.
                    length = b & 0xFF;
                    if (length > 0) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_DATA;
                    } else state = ParseState.RCCMD_PARSE_STATE_GOT_SUM;
                    // Reset here so a payload count never carries over from the previous frame.
                    received = 0;
                    break;
                case RCCMD_PARSE_STATE_GOT_DATA:
                    buffer[currentIndex++] = b;
                    received++;
                    // received counts payload bytes. Once the length-th byte is stored, the following
                    // byte is the checksum.
                    if (received == length) state = ParseState.RCCMD_PARSE_STATE_GOT_SUM;
                    break;
                case RCCMD_PARSE_STATE_GOT_SUM:
                    // The checksum byte is stored without advancing currentIndex, so len excludes
                    // it; with a 2-byte payload, len is 19 and the checksum sits at buffer[19].
                    buffer[currentIndex] = b;
                    if (listener != null) {
                        // Called mid-loop on the caller's thread, so a chunk's commands are always
                        // delivered before its raw bytes.
                        listener.onCommand(buffer, currentIndex);
                    }
                    // Resets so the next header starts again at buffer[0].
                    currentIndex = 0;
                    state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    break;
            }
        }
        // Runs once per call, even with rdata_ptr at 0. Raw bytes from around several frames
        // arrive joined together, without their positions relative to the commands. Bytes still
        // held as an unfinished header or frame are left out until a later call resolves them.
        if (listener != null) {
            listener.onRawData(rdata, rdata_ptr);
        }

    }


    public DecodeListener getListener() {
        return listener;
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks run synchronously inside parse; onCommand gets the shared frame buffer, which
     * is overwritten by later frames.
     */
    public interface DecodeListener {
        /**
         * @param raw data
         * @param len  data length
         */
        void onRawData(byte[] raw, int len);

        /**
         * @param data command
         * @param len  command length
         */
        void onCommand(byte[] data, int len);
    }

    /**
     * Each constant names the step just completed and decides how the next byte is read.
     */
    public enum ParseState {
        // State of each byte parsed
        RCCMD_PARSE_STATE_IDLE,
        RCCMD_PARSE_STATE_GOT_HEADER_1,
        RCCMD_PARSE_STATE_GOT_HEADER_2,
        RCCMD_PARSE_STATE_GOT_HEADER_3,
        RCCMD_PARSE_STATE_GOT_HEADER_4,
        RCCMD_PARSE_STATE_GOT_HEADER_5,
        RCCMD_PARSE_STATE_GOT_HEADER_6,
        RCCMD_PARSE_STATE_GOT_HEADER_7,
        RCCMD_PARSE_STATE_GOT_HEADER_8,
        RCCMD_PARSE_STATE_GOT_HEADER_9,
        RCCMD_PARSE_STATE_GOT_HEADER_10,
        RCCMD_PARSE_STATE_GOT_HEADER_11,
        RCCMD_PARSE_STATE_GOT_HEADER_12,
        RCCMD_PARSE_STATE_GOT_HEADER_13,
        RCCMD_PARSE_STATE_GOT_HEADER_14,
        RCCMD_PARSE_STATE_GOT_FUN,
        RCCMD_PARSE_STATE_GOT_LEN,
        RCCMD_PARSE_STATE_GOT_DATA,
        RCCMD_PARSE_STATE_GOT_SUM
    }
}
