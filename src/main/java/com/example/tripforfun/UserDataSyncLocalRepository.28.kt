package com.example.tripforfun

import java.util.Locale

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val authSessionManager: AuthSessionManager? = null,
) {
    // Records a pending delete for a trip POI, queues the matching delete operation,
    // then drops superseded retryable upsert and delete operations for the same entity.
    private suspend fun enqueueTripPoiDeleteInternal(entityId: String, deletedAt: Long) {
        val entityType = "TRIP_POI".lowercase(Locale.US)
        val existingState = db.userSyncEntityStateDao().get(entityType, entityId)
        // deletedAt is part of the hash, so deleting the same entity at another time yields a new
        // hash and a new operation id.
        val payloadHash = sha256Hex("delete:$entityType:$entityId:$deletedAt".encodeToByteArray())
        // Keeps the last synced time and server revision of any earlier state; both are null when
        // none exists.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType,
                entityId,
                payloadHash,
                "pending",
                existingState?.lastSyncedAt,
                existingState?.serverRevision,
                null,
                null,
                deletedAt,
            ),
        )
        // The same entity and deletedAt always give the same id, so repeating this call overwrites
        // one operation instead of adding another.
        val operationId = toStableUserSyncOperationId(
            listOf("user-sync", entityType, "delete", entityId, payloadHash.take(16)).joinToString(":"),
        )
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId,
                entityType,
                entityId,
                "delete",
                "pending",
                0,
                deletedAt,
                payloadHash,
                deletedAt,
                existingState?.serverRevision,
                null,
                null,
                deletedAt,
                deletedAt,
            ),
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType,
            entityId,
            "upsert",
            operationId,
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType,
            entityId,
            "delete",
            operationId,
        )
    }

}
