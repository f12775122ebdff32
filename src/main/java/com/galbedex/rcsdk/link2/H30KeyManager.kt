/*
 * Runs the H30 key handshake across two channels. AT text on AIRLINK_RC drives the state machine
 * through handleAtResponse, and binary replies on AIRLINK_SKY confirm the key packet through
 * onSkyReceive. startHandshake queries the current key, and its ^DAPI: reply triggers resetKey,
 * which writes the default key and arms the total timeout. An OK then enables DAPR and waits for
 * ^DIPANI:. A connected status disables DAPR, generates a 16-digit key and sends it to the sky
 * side every 3 s until the sky answers OK, which writes that key to the RC; the next connected
 * ^DIPANI: re-enables DAPR and reports success.
 */
package com.galbedex.rcsdk.link2

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.CodecUtils
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry

/**
 * H30KeyManager – H30 密钥握手管理器
 *
 * 握手状态机：
 *   READ_KEY → RESET_KEY → CHECK_CONNECT → SAVE_KEY → SUCCESS
 *   总超时内未完成 → 回到 NONE 并报错
 */
class H30KeyManager(private val keyCall: LinkRouter) {

    /**
     * LinkRouter's timeout for H30 is this value too.
     */
    companion object {
        /** 整个握手最长等待时间（ms） */
        const val TIMEOUT_MS = 180_000L
    }

    /** 握手状态枚举 */
    enum class KeyState {
        NONE,           // 初始状态
        READ_KEY,       // 读取设备现有密钥
        RESET_KEY,      // 写入默认密钥
        CHECK_CONNECT,  // 等待设备连通确认
        CONNECT_SKY,    // 未使用
        SAVE_KEY,       // 下发新生成的密钥
        SUCCESS,        // 握手成功
    }

    /**
     * True from the first key packet until the sky side answers OK, and keyChecker sends only
     * while it is set. Volatile because keyChecker reads it on the main thread.
     */
    @Volatile
    private var isAppKey = false

    /**
     * Advanced by startHandshake, resetKey and handleAtResponse, and reset to NONE by the timeout.
     * SUCCESS holds until startHandshake or resetKey runs again.
     */
    private var state = KeyState.NONE

    /** 当前生成的握手密钥 */
    private var key = ""

    /**
     * Main looper, so keyChecker and timeoutRunner always run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 定时重发密钥包，直到 SKY 端确认 */
    private val keyChecker = object : Runnable {
        override fun run() {
            // Reposts itself every 3000 ms in both branches until the handshake succeeds or times
            // out. A key packet goes out only while isAppKey is true, that is, until SKY answers OK.
            if (isAppKey) {
                // 尚未收到 SKY 端确认，重发 key 包
                handler.postDelayed(this, 3000)
                sendKeyPacket(key)
            } else {
                handler.postDelayed(this, 3000)
            }
        }
    }

    /** 总超时兜底 */
    private val timeoutRunner = Runnable {
        // Back to NONE, so later AT lines fall into the ignore branch of onReceive.
        state = KeyState.NONE
        isAppKey = false
        // Stops the resends in SAVE_KEY, so no key packet goes out after the error.
        handler.removeCallbacks(keyChecker)
        keyCall.onError(SkyException(0, "ERROR"))
    }

    // ── 初始化入口 ────────────────────────────────────────────────────────

    /**
     * 重置密钥：写入默认密钥并启动总超时。
     */
    fun resetKey() {
        // State is set before the commands go out so their OK reply is matched by the RESET_KEY
        // branch.
        state = KeyState.RESET_KEY
        sendKeyCommands(DefaultConfig.defaultLinkKey)
        // The total timeout starts here, not in startHandshake. The READ_KEY wait is not covered
        // until a ^DAPI: line arrives. A timeout left from an earlier handshake is dropped.
        handler.removeCallbacks(timeoutRunner)
        handler.postDelayed(timeoutRunner, TIMEOUT_MS)
    }

    /**
     * 发起握手（从 READ_KEY 开始）。
     */
    fun startHandshake() {
        // Set before the query goes out, so the ^DAPI: reply is matched by the READ_KEY branch.
        state = KeyState.READ_KEY
        readKey()
    }

    // ── 接收数据 ──────────────────────────────────────────────────────────

    fun onReceive(linkType: LinkType, bytes: ByteArray, size: Int) {
        // Only the two airlink types are handled; reads on any other link are dropped.
        when (linkType) {
            LinkType.AIRLINK_RC -> {
                // Only the first size bytes are valid. The incoming buffer may be longer.
                val data = ByteArray(size)
                System.arraycopy(bytes, 0, data, 0, size)
                // One read may carry several AT lines. Each is handled on its own.
                val parts = String(data, Charsets.UTF_8).split("\r\n")
                // Taken once per read, but handleAtResponse may advance state between lines of the
                // same read. For example, in RESET_KEY a read holding the lines OK and ^DIPANI: 1
                // moves to CHECK_CONNECT on the OK, then on to SAVE_KEY on the second line.
                val current = state
                // AT lines drive the state machine only during a handshake. In NONE or SUCCESS
                // they are dropped.
                if (current != KeyState.SUCCESS && current != KeyState.NONE) {
                    parts.forEach { part -> handleAtResponse(part) }
                } else {
                    // Outside a handshake every line is dropped; the blank and OK cases match but
                    // do nothing.
                    parts.forEach { part ->
                        when {
                            TextUtils.isEmpty(part) -> { /* ignore blank line */ }
                            part == "OK"   -> { /* ignore general OK */ }
                        }
                    }
                }
            }
            // The whole buffer is passed on, not only size bytes, and it is read at fixed offsets
            // from the header.
            LinkType.AIRLINK_SKY -> onSkyReceive(bytes)
            else -> { }
        }
    }

    // ── 接收来自 SKY 的数据 ───────────────────────────────────────────────

    private fun onSkyReceive(datas: ByteArray) {
        // The byte right after the header is the command type.
        val cmdType = datas[DefaultConfig.packetPrefix.size]
        // A 0xC2 reply shorter than header + 4 bytes throws during the status copy.
        if (cmdType == 0xC2.toByte()) {
            // 密钥包应答
            val data = ByteArray(2)
            // The two status bytes follow the command type and sub-command bytes.
            System.arraycopy(datas, DefaultConfig.packetPrefix.size + 2, data, 0, 2)
            when {
                // Any status other than OK is ignored, so keyChecker keeps resending until the sky
                // answers OK or the total timeout fires.
                data[0] == 'O'.code.toByte() && data[1] == 'K'.code.toByte() -> {
                    // Cleared first so keyChecker stops resending the key packet.
                    isAppKey = false
                    // Writing the new key to RC cycles cfun again. The next ^DIPANI: line in
                    // SAVE_KEY then finishes the handshake.
                    sendKeyCommands(key)  // SKY 端已确认，再把新密钥写入 RC
                }
            }
        } else if (cmdType == 0xD1.toByte()) {
            val data = ByteArray(2)
            System.arraycopy(datas, DefaultConfig.packetPrefix.size + 2, data, 0, 2)
        }
    }

    // ── 协议指令发送 ──────────────────────────────────────────────────────

    /**
     * 通过 SKY 链路发送 key 数据包（0xC2 + 0x10 命令，密钥载荷）。
     */
    private fun sendKeyPacket(key: String) {
        // 数据包: 前缀 + 0xC2 + 0x10 + 密钥字节 + 校验
        val data = ByteArray(DefaultConfig.packetPrefix.size + 19)
        // Layout is header, 0xC2, 0x10, key, checksum. With a 16-digit key this is header + 2 + 16
        // + 1 = header + 19 bytes.
        System.arraycopy(DefaultConfig.packetPrefix, 0, data, 0, DefaultConfig.packetPrefix.size)
        // The command type and sub-command follow the header, and the key starts at header + 2.
        data[DefaultConfig.packetPrefix.size] = 0xC2.toByte()
        data[DefaultConfig.packetPrefix.size + 1] = 0x10.toByte()
        // Encoded with Kotlin's default UTF-8, so each decimal digit takes one byte.
        val keyData = key.toByteArray()
        System.arraycopy(keyData, 0, data, DefaultConfig.packetPrefix.size + 2, keyData.size)
        // The checksum slot is still zero when the XOR runs, so it does not affect the result.
        data[DefaultConfig.packetPrefix.size + 2 + keyData.size] = CodecUtils.xorChecksum(data)
        // Goes out on AIRLINK_SKY, and the reply arrives in onSkyReceive.
        sendSkyData(data)
    }

    /**
     * 通过 RC AT 通道发送密钥更新命令序列：
     *   AT+cfun=0 → AT^DAPI="key" → AT+cfun=1
     */
    private fun sendKeyCommands(key: String) {
        // Order matters: cfun=0 before the key write, cfun=1 after it. The three commands are sent
        // back to back.
        sendRcData("AT+cfun=0\r\n".toByteArray())
        sendRcData("AT^DAPI=\"${key}\"\r\n".toByteArray())
        sendRcData("AT+cfun=1\r\n".toByteArray())
    }

    private fun sendRcData(data: ByteArray) {
        // With no transport set, the bytes are dropped without error, and the handshake can then
        // end only through the timeout once it is armed.
        SdkRegistry.transport?.dispatch(LinkType.AIRLINK_RC, data)
    }

    private fun sendSkyData(data: ByteArray) {
        SdkRegistry.transport?.dispatch(LinkType.AIRLINK_SKY, data)
    }

    private fun readKey() {
        sendRcData("AT^DAPI?\r\n".toByteArray())
    }

    // ── AT 响应解析（状态机驱动） ─────────────────────────────────────────

    private fun setRouter(isEnabled: Boolean) {
        // The OK reply to this command is an AT line that no branch matches in CHECK_CONNECT,
        // SAVE_KEY or SUCCESS, so it is dropped.
        sendRcData((if (isEnabled) "AT^DAPR=1\r\n" else "AT^DAPR=0\r\n").toByteArray())
    }

    private fun handleAtResponse(response: String) {
        // Only the first branch whose state and text both match runs. A line that fits no branch
        // for the current state is dropped.
        when {
            // 读取到设备当前密钥
            state == KeyState.READ_KEY && response.contains("^DAPI:") -> {
                var idx = response.indexOf("^DAPI:") + 6
                idx = response.indexOf("\r\n\r\n", idx)
                // 读取到后立刻发送 reset
                resetKey()
            }

            // 重置请求确认（OK）
            state == KeyState.RESET_KEY && response.contains("OK") -> {
                // The first line containing OK moves on, and later OKs in CHECK_CONNECT are
                // ignored. DAPR is 1 here and in SUCCESS, and 0 during SAVE_KEY.
                setRouter(true)
                state = KeyState.CHECK_CONNECT
            }

            // 设备连通状态响应
            state == KeyState.CHECK_CONNECT && response.contains("^DIPANI:") -> {
                val idx = response.indexOf("^DIPANI:")
                // Reads the one character after "^DIPANI:" and a separator, e.g. "^DIPANI: 1"
                // gives 1. A non-digit throws, and LinkRouter reports it through onError.
                val status = response.substring(idx + 9, idx + 10).toInt()
                // A status of 0 stays in CHECK_CONNECT, and the next ^DIPANI: line is checked
                // again.
                if (status >= 1) {
                    setRouter(false)
                    // State moves before the key packet goes out, so the ^DIPANI: line that
                    // follows the key write matches SAVE_KEY.
                    state = KeyState.SAVE_KEY
                    // 生成新 16 位密钥
                    key = CodecUtils.randomDigits(16)
                    // Set before the first send, so keyChecker keeps resending the key until the
                    // sky answers OK.
                    isAppKey = true
                    sendKeyPacket(key)
                    // The first resend comes 3000 ms after the initial packet.
                    handler.removeCallbacks(keyChecker)
                    handler.postDelayed(keyChecker, 3000)
                }
            }

            // SAVE 阶段：确认连通后通知成功
            state == KeyState.SAVE_KEY && response.contains("^DIPANI:") -> {
                val idx = response.indexOf("^DIPANI:")
                // Same one-digit parse as in CHECK_CONNECT.
                val status = response.substring(idx + 9, idx + 10).toInt()
                // A status of 0 leaves SAVE_KEY waiting for the next ^DIPANI: line.
                if (status >= 1) {
                    setRouter(true)
                    state = KeyState.SUCCESS
                    // The timeout is cancelled before success is reported, so onError cannot
                    // follow notifySuccess.
                    handler.removeCallbacks(timeoutRunner)
                    // keyChecker is still reposting itself after the sky OK, so it is removed
                    // here.
                    handler.removeCallbacks(keyChecker)
                    keyCall.notifySuccess()
                }
            }
        }
    }
}
