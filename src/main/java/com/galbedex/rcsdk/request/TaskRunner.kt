/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread; any
 * Exception a task throws is caught and discarded.
 */
package com.galbedex.rcsdk.request

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object TaskRunner {
    private val executor : ExecutorService = Executors.newSingleThreadExecutor()

    private fun runSafely(r: Runnable) {
        try {
            r.run()
        } catch (e: Exception) {
        }
    }

    fun execute(r: Runnable) {
        executor.submit { runSafely(r) }
    }

}
