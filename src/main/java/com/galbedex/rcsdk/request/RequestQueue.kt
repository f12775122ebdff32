/*
 * Serializes request/response exchanges so that only one request is in flight. enqueue appends a
 * request, and dispatchNext runs the next one's exec on a single-thread executor and arms a
 * timeout. Either a matching response in handleResponse or the timeout clears current and sends
 * the next request. All state is changed under lock.
 */
package com.galbedex.rcsdk.request

import java.util.LinkedList
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 请求排队器
 *
 * 只有当收到响应或超时后才会发送下一条命令
 */

class RequestQueue<T> {
    /**
     * Holds the waiting requests in FIFO order. Touched only while lock is held.
     */
    private val pending: LinkedList<Request<T>> = LinkedList()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the request awaiting a reply. While it is non-null, no further request is sent.
     */
    private var current: Request<T>? = null
    var listener: ResponseListener<T>? = null
    private var timeoutTask: TimerTask? = null
    private val lock = Any()

    interface ResponseCondition<T> {
        fun onHandle(data: T): Boolean
    }

    interface ResponseListener<T> {
        fun onResponse(request: Request<T>, data: T)
        fun onResponseTimeout(request: Request<T>);
    }

    /**
     * onHandle on conditions decides whether incoming data answers this request. timeOut is the
     * delay before giving up, 3000 by default.
     */
    class Request<T>(
        val id: Int,
        val exec: Runnable,
        val conditions: ResponseCondition<T>,
        val timeOut: Long = 3000,
        var callBack: ResponseListener<T>? = null
    )

    private fun dispatchNext() {
        /**
         * Called only while lock is held. For example, with A and B queued, A is sent and B waits
         * until A is answered or times out.
         */
        if (current == null && pending.size > 0) {
            // enqueue adds at the back and pop takes from the front, so requests are sent in the
            // order they were queued.
            val request = pending.pop()
            if (request != null) {
                executor.execute(request.exec)
                timeoutTask = createTimeoutTask()
                // A fresh task is scheduled for each request, and timeoutTask points at the newest
                // one.
                TaskScheduler.getInstance().schedule(timeoutTask!!, request.timeOut)
            }
            current = request
        }
    }

    private fun createTimeoutTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                synchronized(lock) {
                    // A timeout that waited for the lock while its request was answered is stale.
                    if (timeoutTask !== this) return
                    if (current != null) {
                        try {
                            // Exceptions from listeners are swallowed so that the queue keeps
                            // advancing.
                            listener?.onResponseTimeout(current!!)
                            current?.callBack?.onResponseTimeout(current!!)
                        } catch (_: Exception) {
                        }
                    }
                    current = null
                    dispatchNext()
                }
            }
        }
    }

    /**
     * 推入新的请求
     */
    fun enqueue(request: Request<T>) {
        synchronized(lock) {
            pending.add(request)
            dispatchNext()
        }
    }

    /**
     * 处理已返回的响应
     */
    fun handleResponse(data: T) {
        synchronized(lock) {
            // Data that does not satisfy the current request's condition, or that arrives when
            // nothing is pending, is ignored.
            if (current?.conditions?.onHandle(data) == true) {
                // Cancelling the task covers the case where it has not started yet. If it is
                // already waiting for the lock, the stale check in its run handles it.
                timeoutTask?.cancel()
                try {
                    listener?.onResponse(current!!, data)
                    current?.callBack?.onResponse(current!!, data)
                } catch (_: Exception) {
                }
                current = null
                dispatchNext()
            }
        }
    }
}
