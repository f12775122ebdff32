/*
 * Delivers SDK callbacks either on the Android main thread or on one dedicated background thread,
 * chosen by mainThreadCallback at the moment each runnable is posted. Background runnables run one
 * at a time, in the order they were posted.
 */
package com.galbedex.rcsdk.request

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue

object CallbackDispatcher {
    var mainThreadCallback = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val queue = LinkedBlockingQueue<Runnable>()
    private val dispatchThread = object : Thread() {
        override fun run() {
            currentThread().name = "SKY_CALLBACK_THREAD"
            while (true) {
                try {
                    // An exception from one callback is printed and the loop continues, so later
                    // callbacks still run.
                    queue.take().run()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    init {
        dispatchThread.start()
    }

    fun post(runnable: Runnable): Boolean {
        return try {
            if (mainThreadCallback) {
                mainHandler.post(runnable)
                return true
            }
            // The queue is unbounded, so put does not block in practice. false is returned only if
            // the thread is interrupted.
            queue.put(runnable)
            true
        } catch (e: InterruptedException) {
            e.printStackTrace()
            false
        }
    }
}
