package com.example.tripforfun

import java.util.concurrent.CancellationException

class UserDataSyncLocalRepository(
    private val requestIdProvider: () -> String
) {
    // Pulls pages of private user data from the remote source, applies them locally,
    // and records a local status when the sync fails.
    private suspend fun pullAndApplyRemoteChanges(
        dataSource: UserSyncRemoteDataSource,
        sinceRevision: Long
    ): UserSyncPullApplyResult {
        // A negative revision is treated as a pull from zero.
        var cursor = sinceRevision.coerceAtLeast(0L)
        var appliedChanges = 0
        var latestServerRevision = cursor
        var deferredChanges = emptyList<UserSyncChangeDto>()
        // At most 20 pages of 100 changes, so 2,000 changes per call, before the page-limit
        // failure below.
        repeat(20) {
            val page = dataSource.pull(
                sinceRevision = cursor,
                limit = 100,
                requestId = requestIdProvider()
            )
            when (page) {
                is TripForFunApiResult.Success -> {
                    val pullDto = page.data
                    val applied = try {
                        // Changes deferred from earlier pages are retried ahead of this page, so a
                        // change waiting on a later page gets another chance once it arrives.
                        applyPulledChanges(deferredChanges + pullDto.changes)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so a cancelled coroutine is not recorded as a
                        // local apply failure.
                        throw error
                    } catch (error: Throwable) {
                        val message = error.message
                            ?: "Pulled private user data could not be applied locally."
                        recordLocalStatusFailure(
                            code = "USER_SYNC_PULL_APPLY_FAILED",
                            message = message
                        )
                        // The counts cover earlier pages only, because nothing from the failing
                        // batch was added.
                        return UserSyncPullApplyResult(
                            appliedChanges = appliedChanges,
                            latestServerRevision = latestServerRevision,
                            requiresInvestigation = true,
                            failureCode = "USER_SYNC_PULL_APPLY_FAILED",
                            safeMessage = message
                        )
                    }
                    appliedChanges += applied.appliedChanges
                    deferredChanges = applied.deferredChanges
                    // maxOf keeps the reported revision from moving backwards if a later page
                    // carries a lower revision.
                    latestServerRevision = maxOf(
                        latestServerRevision,
                        pullDto.serverRevision
                    )
                    // Without a server cursor, the page's server revision becomes the next
                    // starting point.
                    val nextCursor = pullDto.nextCursor
                        ?: pullDto.serverRevision
                    // Stopping when the cursor would not advance keeps a repeated or stale cursor
                    // from pulling the same page until the page limit.
                    if (!pullDto.hasMore || nextCursor <= cursor) {
                        if (deferredChanges.isNotEmpty()) {
                            val message = "Pulled private user data still has " +
                                "${deferredChanges.size} unresolved dependent change(s)."
                            recordLocalStatusFailure(
                                code = "USER_SYNC_PULL_DEPENDENCY_MISSING",
                                message = message
                            )
                            return UserSyncPullApplyResult(
                                appliedChanges = appliedChanges,
                                latestServerRevision = latestServerRevision,
                                shouldRetry = true,
                                failureCode = "USER_SYNC_PULL_DEPENDENCY_MISSING",
                                safeMessage = message
                            )
                        }
                        return UserSyncPullApplyResult(
                            appliedChanges = appliedChanges,
                            latestServerRevision = latestServerRevision
                        )
                    }
                    cursor = nextCursor
                }
                is TripForFunApiResult.Failure -> {
                    // Exactly one of shouldRetry and requiresInvestigation is set, and no local
                    // status is recorded here.
                    val retryable = isRetryableUserSyncFailure(page.error)
                    return UserSyncPullApplyResult(
                        appliedChanges = appliedChanges,
                        latestServerRevision = latestServerRevision,
                        shouldRetry = retryable,
                        requiresInvestigation = !retryable,
                        failureCode = page.error.stableDiagnosticCode(),
                        safeMessage = page.error.toDisplayMessage()
                    )
                }
            }
        }
        val pageLimitMessage = "Private user data pull exceeded the local page limit."
        recordLocalStatusFailure(
            code = "USER_SYNC_PULL_PAGE_LIMIT",
            message = pageLimitMessage
        )
        return UserSyncPullApplyResult(
            appliedChanges = appliedChanges,
            latestServerRevision = latestServerRevision,
            shouldRetry = true,
            failureCode = "USER_SYNC_PULL_PAGE_LIMIT",
            safeMessage = pageLimitMessage
        )
    }

}
