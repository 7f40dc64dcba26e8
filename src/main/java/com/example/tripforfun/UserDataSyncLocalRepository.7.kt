package com.example.tripforfun

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val authRepository: AuthRepository,
    private val remoteDataSource: UserSyncRemoteDataSource? = null,
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val localUserDataOwnerGuard: LocalUserDataOwnerGuard? = null,
) {
    private companion object {
        /**
         * Ten minutes (600,000 ms). An operation claimed in_progress before now minus this is
         * treated as abandoned and returned to pending.
         */
        const val USER_SYNC_IN_PROGRESS_TIMEOUT_MS = 10L * 60L * 1000L
    }

    /**
     * Runs one sync pass under the shared run lock: pushes ready local operations, then pulls and
     * applies remote changes, and records the resulting local sync status.
     */
    suspend fun syncPendingUserData(
        manual: Boolean,
        limit: Int,
    ): UserSyncRemoteRunResult {
        // The lock covers the whole pass, so two runs never push, pull or write status at the same
        // time. A second caller waits here rather than being skipped.
        return USER_SYNC_RUN_MUTEX.withLock {
        withContext(Dispatchers.IO) {
            // Captured before waiting for the session so that lastManualSyncAt reflects when the
            // user asked.
            val runStartedAt = nowProvider()
            authRepository.awaitSessionLoaded()
            val currentUserId = authRepository.getCurrentUserId()
            // A blank id is treated the same as signed out and counts as one non-retryable
            // failure.
            if (currentUserId.isNullOrBlank()) {
                val code = "USER_SYNC_AUTH_REQUIRED"
                val message = "Private user data sync requires a signed-in account."
                recordLocalStatusFailure(code, message)
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailureCount = 0,
                    nonRetryableFailureCount = 1,
                    localStatus = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = null,
                        serverRevision = null,
                        lastErrorCode = code,
                        lastErrorMessage = message,
                    ),
                )
            }
            // With no guard configured, no owner check is made.
            val localOwnerAccess = localUserDataOwnerGuard?.evaluate(currentUserId)
            if (localOwnerAccess?.isBlockedForCurrentUser() == true) {
                val code = "USER_SYNC_LOCAL_OWNER_MISMATCH"
                val message = "Local private data on this phone belongs to another signed-in account."
                recordLocalStatusFailure(code, message)
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailureCount = 0,
                    nonRetryableFailureCount = 1,
                    localStatus = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = null,
                        serverRevision = null,
                        lastErrorCode = code,
                        lastErrorMessage = message,
                    ),
                )
            }

            // The local repair and artifact refresh run after the auth and owner checks, but
            // before the server config check. They therefore still happen when no remote source
            // exists.
            repairMissingRouteMaterializationsFromLocalArtifacts()
            refreshArtifactsForSyncableTrips(manual)

            val dataSource = remoteDataSource
            if (dataSource == null) {
                val code = "USER_SYNC_SERVER_CONFIG_MISSING"
                val message = "TripForFun API base URL is missing for private user data sync."
                recordLocalStatusFailure(code, message)
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailureCount = 0,
                    nonRetryableFailureCount = 1,
                    localStatus = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = null,
                        serverRevision = null,
                        lastErrorCode = code,
                        lastErrorMessage = message,
                    ),
                )
            }

            // A fresh timestamp, because the local repair above may take noticeable time.
            val initialNow = nowProvider()
            // This reset has to happen before the ready query. Otherwise an operation whose claim
            // was never released would never be picked up again.
            db.userSyncOperationDao().resetStaleInProgress(
                inProgressStatus = "in_progress",
                pendingStatus = "pending",
                claimStartedBefore = initialNow - USER_SYNC_IN_PROGRESS_TIMEOUT_MS,
                updatedAtMs = initialNow,
            )
            if (manual) {
                // Only a manual run makes waiting retryable operations due immediately. Background
                // runs keep their scheduled retry time.
                db.userSyncOperationDao().makeRetryableOperationsAvailableNow(initialNow)
            }

            // Clamps the batch size. For example, 0 or -5 becomes 1 and 500 becomes 100.
            val boundedLimit = limit.coerceIn(1, 100)
            val ready = db.userSyncOperationDao().getReadyOperations(
                nowMs = initialNow,
                limit = boundedLimit,
            )
            // With nothing to push, the manifest decides whether to pull. A missing status row
            // counts as revision 0, so any positive server revision triggers a full pull.
            if (ready.isEmpty()) {
                val status = db.userSyncStatusDao().get()
                val previousServerRevision = status?.serverRevision ?: 0L
                val requestId = requestIdProvider()
                val manifestResult = dataSource.manifest(requestId)
                val manifestServerRevision = (manifestResult as? TripForFunApiResult.Success)
                    ?.data
                    ?.serverRevision
                val pullResult = if (
                    manifestResult is TripForFunApiResult.Success &&
                    manifestServerRevision != null &&
                    manifestServerRevision > previousServerRevision
                ) {
                    pullAndApplyRemoteChanges(
                        dataSource = dataSource,
                        sinceRevision = previousServerRevision,
                    )
                } else {
                    UserSyncPullApplyResult(
                        serverRevision = manifestServerRevision,
                    )
                }
                val reconciledPullResult = if (manifestResult is TripForFunApiResult.Success) {
                    reconcileManualRestoreIfSafe(
                        manual = manual,
                        dataSource = dataSource,
                        pullResult = pullResult,
                    )
                } else {
                    pullResult
                }
                val repairedPullResult = if (manifestResult is TripForFunApiResult.Success && !reconciledPullResult.hasFailure) {
                    reconciledPullResult.merge(repairMissingRouteMaterializationsFromServerIfSafe(dataSource))
                } else {
                    reconciledPullResult
                }
                val manifestFailure = manifestResult as? TripForFunApiResult.Failure
                // A retryable manifest error or pull failure marks the run as waiting for network.
                // In that case a manifest failure is not also counted as non-retryable.
                val manifestShouldWaitForNetwork = manifestFailure?.error?.isRetryableUserSyncFailure() == true ||
                    repairedPullResult.retryableFailure
                val manifestHasNonRetryableFailure = manifestResult is TripForFunApiResult.Failure &&
                    !manifestShouldWaitForNetwork
                val effectiveRetryableFailure = manifestShouldWaitForNetwork
                val effectiveNonRetryableFailure = manifestHasNonRetryableFailure || repairedPullResult.nonRetryableFailure
                return@withContext UserSyncRemoteRunResult(
                    0,
                    retryableFailureCount = if (effectiveRetryableFailure) 1 else 0,
                    nonRetryableFailureCount = if (effectiveNonRetryableFailure) 1 else 0,
                    localStatus = refreshLocalStatus(
                        lastManualSyncAt = runStartedAt.takeIf { manual },
                        lastSuccessfulSyncAt = if (
                            manifestResult is TripForFunApiResult.Success &&
                            !repairedPullResult.retryableFailure &&
                            !repairedPullResult.nonRetryableFailure
                        ) {
                            // The success time is taken after the pull and repair, not at run
                            // start. It is set only when the manifest succeeded and nothing
                            // failed.
                            nowProvider()
                        } else {
                            null
                        },
                        serverRevision = repairedPullResult.serverRevision ?: manifestServerRevision,
                        lastErrorCode = repairedPullResult.errorCode ?: manifestFailure?.error?.let(::stableDiagnosticCode),
                        lastErrorMessage = repairedPullResult.errorMessage ?: manifestFailure?.error?.let(::toDisplayMessage),
                    ),
                    appliedRemoteChanges = repairedPullResult.appliedChanges,
                )
            }

            var processedOperationCount = 0
            var retryableFailureCount = 0
            var nonRetryableFailureCount = 0
            var latestServerRevision: Long? = null
            ready.forEach { operation ->
                val itemResult = syncUserOperation(operation, dataSource)
                processedOperationCount++
                when (itemResult.outcome) {
                    // Skipped operations count as processed but not as failures.
                    UserSyncOperationOutcome.SUCCESS,
                    UserSyncOperationOutcome.SKIPPED -> Unit
                    UserSyncOperationOutcome.RETRYABLE_FAILURE -> retryableFailureCount++
                    UserSyncOperationOutcome.NON_RETRYABLE_FAILURE -> nonRetryableFailureCount++
                }
                // Keeps the highest revision reported by any pushed operation. Values of zero or
                // below are never recorded.
                itemResult.serverRevision?.let { if (it > (latestServerRevision ?: 0L)) latestServerRevision = it }
            }
            // Read again after the pushes so the pull starts from the revision stored now.
            val previousServerRevision = db.userSyncStatusDao().get()?.serverRevision ?: 0L
            // If any push failed, pulling is skipped and only the revision seen during the pushes
            // is carried forward.
            val pullResult = if (retryableFailureCount != 0 || nonRetryableFailureCount != 0) {
                UserSyncPullApplyResult(serverRevision = latestServerRevision)
            } else {
                pullAndApplyRemoteChanges(
                    dataSource = dataSource,
                    sinceRevision = previousServerRevision,
                )
            }
            val reconciledPullResult = reconcileManualRestoreIfSafe(
                manual = manual,
                dataSource = dataSource,
                pullResult = pullResult,
            )
            val repairedPullResult = if (
                retryableFailureCount == 0 &&
                nonRetryableFailureCount == 0 &&
                !reconciledPullResult.hasFailure
            ) {
                reconciledPullResult.merge(repairMissingRouteMaterializationsFromServerIfSafe(dataSource))
            } else {
                reconciledPullResult
            }
            // A pull, reconcile or repair failure adds at most one to each count, on top of the
            // per-operation failures.
            if (repairedPullResult.retryableFailure) retryableFailureCount++
            if (repairedPullResult.nonRetryableFailure) nonRetryableFailureCount++
            repairedPullResult.serverRevision?.let { if (it > (latestServerRevision ?: 0L)) latestServerRevision = it }

            return@withContext UserSyncRemoteRunResult(
                processedOperationCount,
                retryableFailureCount = retryableFailureCount,
                nonRetryableFailureCount = nonRetryableFailureCount,
                localStatus = refreshLocalStatus(
                    lastManualSyncAt = runStartedAt.takeIf { manual },
                    lastSuccessfulSyncAt = if (
                        processedOperationCount > 0 && retryableFailureCount == 0 && nonRetryableFailureCount == 0
                    ) {
                        // Set only when every ready operation succeeded or was skipped and the
                        // pull path reported no failure.
                        nowProvider()
                    } else {
                        null
                    },
                    serverRevision = latestServerRevision,
                ),
                appliedRemoteChanges = repairedPullResult.appliedChanges,
            )
        }
        }
    }
}
