/*
 * Retry waits go 1, 2, 4, 8, 16 and 32 seconds, then 60 seconds for every later retry until
 * resetWaitTime. Every task using this handler shares the wait, so failures of different tasks
 * lengthen each other's waits.
 */
package com.eldatec.libs.billing.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Schedules retries after a wait that doubles each time, up to [MAX_WAIT_MS]. */
class RetryHandler(private val scheduler: ScheduledExecutorService) {
    private var waitMs = INITIAL_WAIT_MS

    /**
     * Scheduling and doubling happen under one lock, so two retries never use the same wait.
     */
    @Synchronized
    fun retry(task: Runnable) {
        scheduler.schedule(task, waitMs, TimeUnit.MILLISECONDS)
        waitMs = minOf(waitMs * 2, MAX_WAIT_MS)
    }

    @Synchronized
    fun resetWaitTime() {
        waitMs = INITIAL_WAIT_MS
    }

    companion object {
        const val INITIAL_WAIT_MS = 1000L
        const val MAX_WAIT_MS = 60_000L
    }
}
