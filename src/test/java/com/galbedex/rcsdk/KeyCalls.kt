/*
 * Wraps KeyManager's callback-based get, set and action in blocking helpers for tests. Each helper
 * starts a request, puts the callback's outcome in a queue and waits on that queue, so the test
 * thread sees answers in order. KeyCallsAsync does only the first half of this, which lets several
 * requests be in flight on one shared queue.
 */
package com.galbedex.rcsdk

import android.os.Looper
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.key.info.KeyInfo
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Calls KeyManager as an app does and waits for the answer. Timeouts run on the main looper,
 * whose clock moves only when a test idles it.
 */
object KeyCalls {
    /**
     * The answer is wrapped in a Result, so callers use getOrThrow to turn an error into a test
     * failure.
     */
    fun <T> get(key: KeyInfo<T>): Result<T> {
        val answer = LinkedBlockingQueue<Result<T>>()
        KeyManager.get(key, object : CompletionCallbackWith<T> {
            override fun onSuccess(value: T) {
                answer.add(Result.success(value))
            }

            override fun onFailure(error: SkyException) {
                answer.add(Result.failure(error))
            }
        })
        // If no callback arrives within 5 seconds, error("no answer") throws rather than returning
        // a value.
        return answer.poll(5, TimeUnit.SECONDS) ?: error("no answer")
    }

    /** Null on success, else the error. */
    fun <T> set(key: KeyInfo<T>, value: T): SkyException? {
        val answer = LinkedBlockingQueue<Result<Unit>>()
        KeyManager.set(key, value) { answer.add(if (it == null) Result.success(Unit) else Result.failure(it)) }
        // exceptionOrNull gives null for success. The cast holds because only a SkyException is
        // ever wrapped as a failure.
        return answer.poll(5, TimeUnit.SECONDS)?.exceptionOrNull() as SkyException?
    }

    fun <T> action(key: KeyInfo<T>): SkyException? {
        val answer = LinkedBlockingQueue<Result<Unit>>()
        KeyManager.action(key) { answer.add(if (it == null) Result.success(Unit) else Result.failure(it)) }
        // Actions get 10 seconds instead of 5, which leaves room for a pairing handshake over the
        // sky link.
        return answer.poll(10, TimeUnit.SECONDS)?.exceptionOrNull() as SkyException?
    }

    fun idleMainLooper(millis: Long) {
        // idleFor runs every task posted to the main looper that falls due within millis, and
        // moves the looper's clock forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}

/** Starts a get and hands its value or error to a queue, for several requests at once. */
object KeyCallsAsync {
    fun <T> get(key: KeyInfo<T>, answers: LinkedBlockingQueue<Any>) {
        KeyManager.get(key, object : CompletionCallbackWith<T> {
            override fun onSuccess(value: T) {
                // Values and errors share one queue of Any, so the reader tells them apart by
                // their type.
                answers.add(value as Any)
            }

            override fun onFailure(error: SkyException) {
                answers.add(error)
            }
        })
    }
}
