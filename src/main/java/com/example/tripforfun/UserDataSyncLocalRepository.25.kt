package com.example.tripforfun

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
) {
    // Enqueues the delete of a trip's route artifact as a pending user sync operation and drops
    // older retryable upsert/delete operations for the same trip.
    suspend fun enqueueRouteArtifactDeleteInternal(tripId: String, deletedAt: Long) {
        val entityType = syncEntityTypeValue(UserSyncEntityType.TRIP_ROUTE_ARTIFACT)
        // The hash covers the type, trip and deletedAt, so repeating the same delete at the same
        // time yields the same operation id and the upsert replaces that row instead of adding a
        // duplicate.
        val payloadHash = sha256Hex("delete:$entityType:$tripId:$deletedAt".encodeToByteArray())
        val operationId = listOf(
            "user-sync",
            entityType,
            "delete",
            tripId,
            payloadHash.take(16),
        ).joinToString(":").toStableUserSyncOperationId()
        val entity = UserSyncOperationEntity(
            id = operationId,
            entityType = entityType,
            entityId = tripId,
            operationType = "delete",
            status = "pending",
            attemptCount = 0,
            lastAttemptAtMillis = deletedAt,
            idempotencyKey = payloadHash,
            localUpdatedAtMillis = deletedAt,
            serverCommittedAtMillis = null,
            lastError = null,
            lastErrorCode = null,
            createdAtMillis = deletedAt,
            updatedAtMillis = deletedAt,
        )
        db.userSyncOperationDao().upsert(entity)
        // This runs after the upsert and keeps operationId, so only older retryable operations for
        // this trip are removed, never the new delete.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operationType = "upsert",
            keepOperationId = operationId,
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operationType = "delete",
            keepOperationId = operationId,
        )
    }
}
