package com.example.tripforfun

import java.util.Locale

// Suspend routines that record pending entity state and sync operations for place deletes
// and generic entity upserts.
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {
    private suspend fun enqueueMyPlaceDeleteInternal(
        placeId: String,
        deletedAt: Long
    ) {
        // Locale.US keeps the lowercased key as "my_place" whatever the device locale, so it
        // matches rows written elsewhere.
        val entityType = "MY_PLACE".lowercase(Locale.US)
        val existingState = db.userSyncEntityStateDao().get(entityType, placeId)
        // deletedAt is part of the hashed text, so deleting the same place at two different times
        // gives two different hashes and operation ids.
        val deletePayloadHash = sha256Hex(
            "delete:$entityType:$placeId:$deletedAt".encodeToByteArray()
        )
        // Last sync time and server revision carry over from any prior state (null if none); error
        // and block are cleared.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = placeId,
                payloadHash = deletePayloadHash,
                syncState = "pending",
                lastSyncedAt = existingState?.lastSyncedAt,
                serverRevision = existingState?.serverRevision,
                lastError = null,
                blockedUntil = null,
                updatedAt = deletedAt
            )
        )
        // The id depends only on type, "delete", place id and the first 16 hex characters of the
        // hash, so a repeated call with the same deletedAt rewrites one row.
        val operationId = toStableUserSyncOperationId(
            listOf(
                "user-sync",
                entityType,
                "delete",
                placeId,
                deletePayloadHash.take(16)
            ).joinToString(":")
        )
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = placeId,
                operationType = "delete",
                syncState = "pending",
                attemptCount = 0,
                nextRetryAt = deletedAt,
                payloadHash = deletePayloadHash,
                localRevision = deletedAt,
                baseServerRevision = existingState?.serverRevision,
                requestHash = null,
                idempotencyKey = null,
                createdAt = deletedAt,
                updatedAt = deletedAt
            )
        )
        // Retryable upserts for this place are dropped in favour of this delete; the kept id
        // spares the new row.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = placeId,
            operationType = "upsert",
            keepOperationId = operationId
        )
        // Older retryable deletes for the same place are dropped too, leaving one queued delete.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = placeId,
            operationType = "delete",
            keepOperationId = operationId
        )
    }

    private suspend fun enqueueGenericEntityUpsertInternal(
        entityType: UserSyncEntityType,
        entityId: String,
        payloadHash: String,
        localRevision: Long,
        reason: String
    ) {
        val entityTypeValue = syncEntityTypeValue(entityType)
        val existingState = db.userSyncEntityStateDao().get(entityTypeValue, entityId)
        val artifactSyncState = routeArtifactSyncStateAfterRefresh(
            existingState?.payloadHash,
            existingState?.syncState,
            payloadHash
        )
        // When the refresh check reports "synced", nothing is written: neither state nor
        // operation.
        if (artifactSyncState == "synced") {
            return
        }
        val now = nowProvider()
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityTypeValue,
                entityId = entityId,
                payloadHash = payloadHash,
                syncState = "pending",
                lastSyncedAt = existingState?.lastSyncedAt,
                serverRevision = existingState?.serverRevision,
                lastError = null,
                blockedUntil = null,
                updatedAt = now
            )
        )
        // Same id rule as deletes, so an unchanged payload hash reuses one operation row.
        val operationId = toStableUserSyncOperationId(
            listOf(
                "user-sync",
                entityTypeValue,
                "upsert",
                entityId,
                payloadHash.take(16)
            ).joinToString(":")
        )
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityTypeValue,
                entityId = entityId,
                operationType = "upsert",
                syncState = "pending",
                attemptCount = 0,
                nextRetryAt = now,
                payloadHash = payloadHash,
                localRevision = localRevision,
                baseServerRevision = existingState?.serverRevision,
                requestHash = null,
                idempotencyKey = null,
                createdAt = now,
                updatedAt = now
            )
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityTypeValue,
            entityId = entityId,
            operationType = "upsert",
            keepOperationId = operationId
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityTypeValue,
            entityId = entityId,
            operationType = "delete",
            keepOperationId = operationId
        )
    }
}
