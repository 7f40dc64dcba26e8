/*
 * Runs one background sync pass: pending user data first, then the trip queue. It asks WorkManager
 * to retry if either step reports retryable failures, and otherwise reports success.
 */
package com.example.tripforfun

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class TripSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val userSyncResult = UserDataSyncLocalRepository(applicationContext).syncPendingUserData(false)
        // Trip sync runs even when user data sync had failures, because both results are checked
        // only afterwards.
        val syncResult = TripSyncRepository(applicationContext).syncPendingQueue()

        return if (syncResult.retryableFailures > 0 || userSyncResult.retryableFailures > 0) {
            Result.retry()
        } else {
            Result.success()
        }
    }
}
