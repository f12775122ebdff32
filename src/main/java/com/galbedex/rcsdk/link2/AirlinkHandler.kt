/*
 * Runs the H20 pairing on the RC-side AT channel. start sends the three commands and arms a
 * timeout on the main looper, and onReceive watches the reply lines. finish or the timeout then
 * reports exactly one outcome to the LinkRouter. The pairing flag gates the replies, so lines that
 * arrive after an outcome are ignored.
 */
package com.galbedex.rcsdk.link2

import android.os.Handler
import android.os.Looper
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.request.DefaultConfig
import com.galbedex.rcsdk.request.SdkRegistry

/**
 * AirlinkHandler – H20 配对
 *
 * 通过 RC 端 AT 通道写入默认密钥（AT+cfun=0 → AT^DAPI="key" → AT+cfun=1），
 * 收到 `^DIPANI:` 连通上报（≥1）即成功；ERROR 应答或 [TIMEOUT_MS] 内未连通则失败。
 */
class AirlinkHandler(private val keyCall: LinkRouter) {

    companion object {
        /** Just under LinkRouter's 61 s for H20, so this error comes before the request timeout. */
        const val TIMEOUT_MS = 60_000L
    }

    @Volatile
    private var pairing = false

    private val handler = Handler(Looper.getMainLooper())

    private val timeoutRunner = Runnable {
        pairing = false
        keyCall.onError(SkyException(0, "ERROR"))
    }

    /**
     * Each call starts the pairing again.
     */
    fun start() {
        // The old timeout is removed first, so a restart gets a fresh 60 s window.
        handler.removeCallbacks(timeoutRunner)
        pairing = true
        listOf("AT+cfun=0", "AT^DAPI=\"${DefaultConfig.defaultLinkKey}\"", "AT+cfun=1").forEach {
            // With no transport, nothing is sent, yet the timeout still fires and reports ERROR.
            SdkRegistry.transport?.dispatch(LinkType.AIRLINK_RC, "$it\r\n".toByteArray())
        }
        handler.postDelayed(timeoutRunner, TIMEOUT_MS)
    }

    fun onReceive(linkType: LinkType, bytes: ByteArray, size: Int) {
        if (linkType != LinkType.AIRLINK_RC) return
        // One read may carry several AT lines.
        String(bytes, 0, size, Charsets.UTF_8).split("\r\n").forEach { line ->
            if (!pairing) return
            // The return above leaves onReceive entirely, so once finish clears pairing, the rest
            // of the read's lines are skipped.
            val idx = line.indexOf("^DIPANI:")
            // For example, "^DIPANI: 1,0" leaves " 1,0", which is trimmed and cut at the comma to
            // 1, so pairing succeeds. A status of 0 keeps waiting.
            if (idx >= 0 && line.substring(idx + 8).trim().substringBefore(",").toInt() >= 1) {
                finish(null)
            } else if (line.contains("ERROR")) {
                finish(SkyException(0, "ERROR"))
            }
        }
    }

    private fun finish(e: SkyException?) {
        pairing = false
        handler.removeCallbacks(timeoutRunner)
        if (e == null) keyCall.notifySuccess() else keyCall.onError(e)
    }
}
