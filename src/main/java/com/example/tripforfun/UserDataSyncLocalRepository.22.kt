package com.example.tripforfun

import java.util.Locale

// Reconciles server push responses with local sync operations and records each operation
// as in progress, synced, or failed in the local database.
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {
    private suspend fun reconcilePushResponse(
        operation: UserSyncOperationEntity,
        response: UserSyncPushResponseDto
    ): UserSyncOperationSyncResult {
        // Accepted is checked before conflicts, so a mutation ID listed in both counts as success.
        // The result carries the response-wide revision, while the entity gets the
        // acknowledgement's own revision.
        response.accepted.firstOrNull { it.clientMutationId == operation.operationId }?.let { acknowledgement ->
            markOperationSuccess(operation, acknowledgement.serverRevision)
            return UserSyncOperationSyncResult(UserSyncOperationOutcome.SUCCESS, response.serverRevision)
        }

        response.conflicts.firstOrNull { it.clientMutationId == operation.operationId }?.let { conflict ->
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_CONFLICT",
                message = "Server has a newer ${operation.entityType} revision: ${conflict.reason}."
            )
            return UserSyncOperationSyncResult(UserSyncOperationOutcome.NON_RETRYABLE_FAILURE, response.serverRevision)
        }

        // Neither accepted nor in conflict, so it is treated as transient and the operation is
        // queued for retry.
        markOperationFailure(
            operation = operation,
            retryable = true,
            code = "USER_SYNC_NOT_ACKNOWLEDGED",
            message = "Server did not acknowledge the private sync mutation."
        )
        return UserSyncOperationSyncResult(UserSyncOperationOutcome.RETRYABLE_FAILURE, response.serverRevision)
    }

    /**
     * The attempt count is left unchanged here and only rises on failure. The previous error is
     * cleared.
     */
    private suspend fun markOperationInProgress(operation: UserSyncOperationEntity) {
        val now = nowProvider()
        db.userSyncOperationDao().updateState(
            operationId = operation.operationId,
            state = "in_progress",
            attemptCount = operation.attemptCount,
            nextAttemptAt = now,
            lastErrorCode = null,
            lastErrorMessage = null,
            updatedAt = now
        )
    }

    private suspend fun markOperationSuccess(
        operation: UserSyncOperationEntity,
        serverRevision: Long
    ) {
        val now = nowProvider()
        // Locale.US keeps the lowercase form independent of the device locale. The match is
        // case-sensitive, so an upper-case entityType never matches.
        if (operation.entityType == "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US)) {
            db.tripRouteArtifactDao().markSynced(
                id = operation.entityId,
                connectState = "synced",
                serverRevision = serverRevision,
                syncedAt = now,
                updatedAt = now
            )
        }
        if (operation.usesGenericUserSyncEntityState()) {
            // A synced delete drops the state row instead of marking it synced.
            if (operation.operation.equals("delete", ignoreCase = true)) {
                db.userSyncEntityStateDao().delete(operation.entityType, operation.entityId)
            } else {
                db.userSyncEntityStateDao().markSynced(
                    entityType = operation.entityType,
                    entityId = operation.entityId,
                    payloadHash = operation.payloadHash,
                    syncState = "synced",
                    lastSyncedAt = now,
                    serverRevision = serverRevision,
                    updatedAt = now
                )
            }
        }
        // The queue row is removed only after the entity state is updated, so a failure before
        // this line leaves the operation queued.
        db.userSyncOperationDao().deleteById(operation.operationId)
    }

    private suspend fun markOperationFailure(
        operation: UserSyncOperationEntity,
        retryable: Boolean,
        code: String,
        message: String
    ) {
        val now = nowProvider()
        // Exponential backoff in minutes, capped at 2^6; non-retryable failures are never retried.
        val nextAttemptAt = if (retryable) {
            // For example, attemptCount 0 gives 1 minute, 3 gives 8 minutes, and 6 or more gives
            // 64 minutes.
            now + (1L shl operation.attemptCount.coerceAtMost(6)) * 60_000L
        } else {
            // Long.MAX_VALUE never falls due, so the operation stays failed without retry.
            Long.MAX_VALUE
        }
        db.userSyncOperationDao().updateState(
            operationId = operation.operationId,
            state = "failed",
            attemptCount = operation.attemptCount + 1,
            nextAttemptAt = nextAttemptAt,
            lastErrorCode = code,
            lastErrorMessage = message.take(500),
            updatedAt = now
        )
        if (operation.entityType == "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US)) {
            db.tripRouteArtifactDao().markFailed(
                id = operation.entityId,
                connectState = "failed",
                errorCode = code,
                errorMessage = message.take(500),
                updatedAt = now
            )
        }
        if (operation.usesGenericUserSyncEntityState()) {
            db.userSyncEntityStateDao().markFailed(
                entityType = operation.entityType,
                entityId = operation.entityId,
                syncState = "failed",
                errorCode = code,
                errorMessage = message.take(500),
                updatedAt = now
            )
        }
    }

}
