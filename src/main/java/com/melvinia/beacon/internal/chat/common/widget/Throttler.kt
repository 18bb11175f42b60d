package com.melvinia.beacon.internal.chat.common.widget

import android.os.SystemClock

/**
 * Runs a block at most once per [intervalMs]: a call that comes sooner after the last run is
 * dropped.
 */
internal class Throttler(private val intervalMs: Long) {

    private var lastRun = 0L

    @Synchronized
    fun runThrottled(block: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        // A lastRun of 0 means the block has never run, so the first call always runs.
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        if (lastRun == 0L || now - lastRun >= intervalMs) {
            lastRun = now
            block()
        }
    }
}
