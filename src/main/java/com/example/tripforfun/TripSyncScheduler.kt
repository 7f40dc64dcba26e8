/*
 * Schedules TripSyncWorker through WorkManager in two ways: a unique periodic job every 15 minutes
 * and a unique one-off job for immediate sync. Both wait for a connected network and retry with
 * exponential backoff starting at 30 seconds.
 */
package com.example.tripforfun

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object TripSyncScheduler {
    private const val PERIODIC_WORK_NAME = "trip-sync-periodic"
    private const val IMMEDIATE_WORK_NAME = "trip-sync-immediate"

    private fun networkConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }

    fun ensurePeriodicSync(context: Context) {
        val request = PeriodicWorkRequestBuilder<TripSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an existing periodic job and its schedule untouched, so calling this
        // repeatedly, for example at every app start, does not reset the timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun requestImmediateSync(context: Context) {
        val request = OneTimeWorkRequestBuilder<TripSyncWorker>()
            .setConstraints(networkConstraints())
            .apply {
                // Below Android 12 expedited work runs as a foreground service and needs foreground info.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // When the expedited quota is used up, the request runs as ordinary work
                    // instead of being rejected.
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any pending or running immediate job with the same name and enqueues
        // this one, so rapid repeated requests collapse into the latest.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
