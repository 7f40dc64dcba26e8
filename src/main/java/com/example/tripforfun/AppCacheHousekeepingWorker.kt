/*
 * Runs the cache housekeeping as a WorkManager coroutine job, doing the file work on the IO
 * dispatcher and reporting deletion totals as output data. Failures other than cancellation are
 * sent to the nonfatal diagnostics reporter and turned into a retry. WorkManager then schedules
 * that retry with the backoff set on the request.
 */
package com.example.tripforfun

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AppCacheHousekeepingWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        return try {
            // Listing and deleting files blocks, so cleanup is moved onto Dispatchers.IO.
            val report = withContext(Dispatchers.IO) {
                AppCacheHousekeeping(applicationContext).cleanup()
            }

            // The output keys carry the overall deletion totals and the candidate store's
            // remaining counts, which can be read back through the work's info.
            Result.success(
                workDataOf(
                    "deleted_files" to report.deletedFiles,
                    "deleted_bytes" to report.deletedBytes,
                    "candidate_deleted" to report.builderCandidates.totalDeleted,
                    "candidate_remaining_entries" to report.builderCandidates.remainingEntries,
                    "candidate_remaining_payload_bytes" to report.builderCandidates.remainingPayloadBytes
                )
            )
        } catch (cancelled: CancellationException) {
            // Rethrowing keeps a stopped or cancelled worker from being reported as a failure and
            // retried.
            throw cancelled
        } catch (error: Exception) {
            // Use the coroutine's own context, not the worker's dispatcher property
            kotlin.coroutines.coroutineContext.ensureActive()
            // runCatching keeps an error raised inside reporting from escaping, so the worker
            // still returns retry.
            runCatching {
                AppNonfatalDiagnosticsReporter.submit(
                    context = applicationContext,
                    category = "app_cache_housekeeping_failed",
                    screen = "app_cache_housekeeping",
                    message = "App cache housekeeping failed.",
                    throwable = TripForFunProblemException(
                        problem = tripForFunProblem(
                            code = "APP_CACHE_HOUSEKEEPING_FAILED",
                            source = "app_cache",
                            title = "App cache housekeeping failed.",
                            detail = "The app-owned cache cleanup worker failed and will retry.",
                            retryable = true,
                            details = mapOf("runAttemptCount" to runAttemptCount.toString())
                        ),
                        cause = error
                    ),
                    metadata = mapOf("runAttemptCount" to runAttemptCount.toString()),
                    severity = "warning"
                )
            }
            Result.retry()
        }
    }
}
