/*
 * Schedules the cache housekeeping worker through WorkManager, both as a daily periodic job and as
 * an on-demand one-off run. Each kind uses its own unique work name, so repeated calls do not
 * stack up duplicate jobs. Both kinds retry with a linear 30-second backoff when the worker
 * returns retry.
 */
package com.example.tripforfun

import android.content.Context
import android.os.Build

import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object AppCacheHousekeepingScheduler {
    private const val PERIODIC_WORK_NAME = "app-cache-housekeeping-periodic"
    private const val IMMEDIATE_WORK_NAME = "app-cache-housekeeping-immediate"

    /**
     * KEEP leaves an already enqueued periodic job in place, so calling this on every app start
     * does not reset its schedule. The first run waits at least 45 minutes.
     */
    fun ensurePeriodicCleanup(context: Context) {
        val request = PeriodicWorkRequestBuilder<AppCacheHousekeepingWorker>(
            1,
            TimeUnit.DAYS
        )
            .setInitialDelay(45, TimeUnit.MINUTES)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30,
                TimeUnit.SECONDS
            )
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun requestImmediateCleanup(context: Context) {
        // On Android 12 and later, asks for expedited execution and falls back to ordinary work when
        // the expedited quota is used up; older versions run it as ordinary work.
        val request = OneTimeWorkRequestBuilder<AppCacheHousekeepingWorker>()
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30,
                TimeUnit.SECONDS
            )
            .build()

        // REPLACE cancels any pending immediate request under the same name and enqueues this one
        // in its place.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
