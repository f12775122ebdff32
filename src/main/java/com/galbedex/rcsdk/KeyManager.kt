/*
 * KeyManager runs get, set and action requests for device keys one at a time through
 * SdkRegistry.requestQueue, and registers listeners for keys in SdkRegistry.listenerQueue. Each
 * public method first checks the key's capability flag and checkAuth, then builds a Link by
 * reflection. For a queued request, the exec runnable installs errorCallback and sends the query;
 * that callback cancels the timeout, posts the result through CallbackDispatcher, clears
 * SdkRegistry.currentRequest and starts the next request. Listeners stay outside the queue and
 * poll on mainHandler at the Link's timeout interval.
 */
package com.galbedex.rcsdk

import android.os.Handler
import android.os.Looper
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.link2.Link
import com.galbedex.rcsdk.request.CallbackDispatcher
import com.galbedex.rcsdk.request.ListenerKey
import com.galbedex.rcsdk.request.RequestKey
import com.galbedex.rcsdk.request.RequestType
import com.galbedex.rcsdk.request.SdkRegistry
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object KeyManager {

    /**
     * Guards the check of currentRequest and the take from the queue head, so two callers cannot
     * both start a request.
     */
    private val lock = ReentrantLock()

    internal val mainHandler = Handler(Looper.getMainLooper())

    // Fails the request currently in flight when it has not answered in time
    private val waitKeyCallTimeoutRunnable = Runnable {
        // One shared runnable is enough because at most one queued request runs at a time, so
        // removeCallbacks in a completion cancels exactly the pending timeout.
        SdkRegistry.currentRequest?.run {
            keyCall.onError(TimeoutException())
        }
    }

    // A key without allowed tags is open to every connection
    private fun checkAuth(keyInfo: KeyInfo<*>): Boolean {
        val allowTags: Array<String> = keyInfo.allowedTags ?: return true
        // The match ignores case, so an allowed tag "Pilot" accepts connectionTag "pilot"; an
        // empty array, unlike null, rejects every connection.
        return allowTags.any { it.equals(SdkRegistry.connectionTag, true) }
    }

    // Starts the next queued request unless one is still running
    private fun execKeyCallIfCan() {
        lock.withLock {
            try {
                // Returning here keeps a single request in flight; the running request's
                // completion clears currentRequest and calls this again.
                if (SdkRegistry.currentRequest != null) return
                if (SdkRegistry.requestQueue.isNotEmpty()) {
                    // Requests run in FIFO order from the head of the queue.
                    SdkRegistry.currentRequest = SdkRegistry.requestQueue.removeAt(0)
                    SdkRegistry.currentRequest?.run {
                        // The timeout is armed before exec runs, so a send that never gets an
                        // answer is still failed after keyCall.timeout milliseconds.
                        mainHandler.postDelayed(
                            waitKeyCallTimeoutRunnable, keyCall.timeout
                        )
                        exec.run()
                    }
                }
            } catch (e: Exception) {
                // Any exception from exec, such as a failing send, is reported to the current Link
                // as a SkyException with code 0 and the exception text.
                SdkRegistry.currentRequest?.keyCall?.onError(SkyException(0, e.toString()))
            }
        }
    }

    /**
     * With non-empty args, the constructor taking that many String parameters is used; for
     * example, args ["a","b"] selects constructor(String, String). Null or empty args use the
     * no-argument constructor, and reflection failures propagate to the caller.
     */
    private fun newKeyCall(keyInfo: KeyInfo<*>): Link {
        return keyInfo.keyCallArgs?.let { args ->
            if (args.isNotEmpty()) {
                val argsType = Array(args.size) { String::class.java }
                keyInfo.keyCallClass.getConstructor(*argsType).newInstance(*args) as Link
            } else {
                keyInfo.keyCallClass.newInstance() as Link
            }
        } ?: keyInfo.keyCallClass.newInstance() as Link
    }

    private fun putExecQueueOrRun(
        keyId: String, keyCall: Link, requestType: RequestType, exec: Runnable
    ) {
        // The queue key prefixes the type, so GET on keyId "battery" becomes "GET_battery".
        val key = when (requestType) {
            RequestType.SET -> "SET_${keyId}"
            RequestType.GET -> "GET_${keyId}"
            RequestType.ACTION -> "ACTION_${keyId}"
        }
        SdkRegistry.requestQueue.add(
            RequestKey(
                keyId = key, keyCall = keyCall, requestType = requestType, exec = exec
            )
        )
        execKeyCallIfCan()
    }

    fun <T> action(
        keyInfo: KeyInfo<T>, callback: CompletionCallback
    ) {
        // An unsupported or unauthorized key gets NotSupportedException through the dispatcher,
        // and nothing is enqueued.
        if (keyInfo.canAction && checkAuth(keyInfo)) {
            val keyCall = newKeyCall(keyInfo)
            putExecQueueOrRun(
                keyInfo.keyId, keyCall, RequestType.ACTION
            ) {
                // The completion handler is installed only when the request reaches the front of
                // the queue, not when it is enqueued.
                keyCall.errorCallback = { e ->
                    mainHandler.removeCallbacks(waitKeyCallTimeoutRunnable)
                    if (e == null)
                        CallbackDispatcher.post {
                            callback.onResult(null)
                        }
                    else
                        CallbackDispatcher.post {
                            callback.onResult(e)
                        }
                    keyCall.errorCallback = null
                    SdkRegistry.currentRequest = null
                    execKeyCallIfCan()
                }
                keyCall.send(keyInfo.converter.buildQuery())
            }
        } else {
            CallbackDispatcher.post {
                callback.onResult(NotSupportedException())
            }
        }
    }

    fun <T> cancelListen(listener: KeyListener<T>) {
        // find returns only the first entry registered with this listener.
        val listenerKey = SdkRegistry.listenerQueue.find {
            it.keyListener == listener
        }
        listenerKey?.run {
            // Clearing errorCallback stops delivery of later responses to the listener; removing
            // checkRunnable stops polling.
            keyCall.errorCallback = null
            mainHandler.removeCallbacks(this.checkRunnable)
        }
        listenerKey?.let {
            SdkRegistry.listenerQueue.remove(it)
        }
    }

    fun <T> get(
        keyInfo: KeyInfo<T>, callback: CompletionCallbackWith<T>
    ) {
        if (keyInfo.canGet && checkAuth(keyInfo)) {
            val keyCall = newKeyCall(keyInfo)
            putExecQueueOrRun(
                keyInfo.keyId, keyCall, RequestType.GET
            ) {
                keyCall.errorCallback = { e ->
                    mainHandler.removeCallbacks(waitKeyCallTimeoutRunnable)
                    if (e == null) {
                        // The value is decoded before posting, on whichever thread invokes
                        // errorCallback.
                        val value = keyInfo.converter.decode(keyCall.lastData)
                        CallbackDispatcher.post {
                            callback.onSuccess(value)
                        }
                    } else
                        CallbackDispatcher.post {
                            callback.onFailure(e)
                        }
                    keyCall.errorCallback = null
                    SdkRegistry.currentRequest = null
                    execKeyCallIfCan()
                }
                keyCall.send(keyInfo.converter.buildQuery())
            }
        } else {
            CallbackDispatcher.post {
                callback.onFailure(NotSupportedException())
            }
        }
    }

    /**
     * The result is returned directly: null on success, or NotSupportedException. Listener sends
     * bypass requestQueue, so they can interleave with queued requests.
     */
    fun <T> listen(
        keyInfo: KeyInfo<T>, listener: KeyListener<T>
    ): SkyException? {
        if (keyInfo.canListen && checkAuth(keyInfo)) {
            val keyCall = newKeyCall(keyInfo)
            // Keys with an empty query are pushed by the device and need no polling
            val isSendNeed = keyInfo.converter.buildQuery().isNotEmpty()
            // oldValue starts null, so the first onValueChange reports null as the old value.
            var oldValue: T? = null
            // Sends the query and reschedules itself, so with a timeout of 1000 the key is queried
            // about once a second even when no answer comes.
            val checkRunnable = object : Runnable {
                override fun run() {
                    keyCall.send(
                        keyInfo.converter.buildQuery()
                    )
                    mainHandler.postDelayed(this, keyCall.timeout)
                }
            }
            // While polling, each response cancels the pending poll and reschedules it a full
            // timeout later. Errors are not reported to the listener, but polling continues.
            keyCall.errorCallback = { e ->
                if (isSendNeed) {
                    mainHandler.removeCallbacks(checkRunnable)
                }
                if (e == null) {
                    val value = keyInfo.converter.decode(keyCall.lastData)
                    CallbackDispatcher.post {
                        listener.onValueChange(oldValue, value)
                        oldValue = value
                    }
                }
                if (isSendNeed) {
                    mainHandler.postDelayed(checkRunnable, keyCall.timeout)
                }
            }
            if (isSendNeed) {
                // Only the first listener of a key sends the initial query
                var canSend = true
                // The scan runs before this listener is added, so only the first listener for a
                // keyId sends at once; later ones wait for their first poll.
                for (listenerKeyItem in SdkRegistry.listenerQueue) {
                    if (listenerKeyItem.keyId == keyInfo.keyId) {
                        canSend = false
                        break
                    }
                }
                if (canSend) keyCall.send(
                    keyInfo.converter.buildQuery()
                )
                mainHandler.postDelayed(checkRunnable, keyCall.timeout)
            }
            SdkRegistry.listenerQueue.add(
                ListenerKey(
                    keyId = keyInfo.keyId,
                    keyCall = keyCall,
                    keyListener = listener,
                    checkRunnable = checkRunnable
                )
            )
            return null
        } else {
            return NotSupportedException()
        }
    }

    fun <T> set(
        keyInfo: KeyInfo<T>, arg: T, callback: CompletionCallback
    ) {
        if (keyInfo.canSet && checkAuth(keyInfo)) {
            val keyCall = newKeyCall(keyInfo)
            putExecQueueOrRun(
                keyInfo.keyId, keyCall, RequestType.SET
            ) {
                keyCall.errorCallback = { e ->
                    mainHandler.removeCallbacks(waitKeyCallTimeoutRunnable)
                    CallbackDispatcher.post {
                        callback.onResult(e)
                    }
                    keyCall.errorCallback = null
                    SdkRegistry.currentRequest = null
                    execKeyCallIfCan()
                }
                // Unlike get and action, set sends the encoded argument instead of buildQuery. The
                // callback receives e directly, null on success.
                keyCall.send(
                    keyInfo.converter.encode(arg)
                )
            }
        } else {
            CallbackDispatcher.post {
                callback.onResult(NotSupportedException())
            }
        }
    }
}
