package com.example.tripforfun

import java.util.Locale

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    private suspend fun enqueueMyPlaceUpsertInternal(place: MyPlaceEntity, reason: String) {
        val payload = place.toUserSyncMyPlacePayloadDto()
        val payloadJson = tripForFunNetworkJson.encodeToString(
            UserSyncMyPlacePayloadDto.serializer(),
            payload,
        )
        val payloadHash = payloadJson.encodeToByteArray().sha256Hex()
        // Locale.US keeps casing independent of the device locale.
        val entityType = "MY_PLACE".lowercase(Locale.US)
        val entityId = place.placeId
        val entityStateDao = db.userSyncEntityStateDao()
        val existing = entityStateDao.get(entityType, entityId)
        val syncState = routeArtifactSyncStateAfterRefresh(
            existing?.payloadHash,
            existing?.syncState,
            payloadHash,
        )
        // Nothing to queue when the stored payload is already synced.
        if (syncState == "synced") return

        val now = nowProvider()
        // Keeps the last sync time and server revision but clears the previous operation and
        // error.
        entityStateDao.upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                syncState = "pending",
                lastSyncedAt = existing?.lastSyncedAt,
                serverRevision = existing?.serverRevision,
                lastSyncOperationId = null,
                lastSyncError = null,
                updatedAt = now,
            ),
        )

        // Same entity and payload give the same id, so re-queuing unchanged data replaces the row
        // instead of adding one; e.g. "user-sync:my_place:upsert:<placeId>:<first 16 hex chars of
        // hash>".
        val operationId = listOf(
            "user-sync",
            entityType,
            "upsert",
            place.placeId,
            payloadHash.take(16),
        ).joinToString(":").toStableUserSyncOperationId()

        val operationDao = db.userSyncOperationDao()
        operationDao.upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = entityId,
                operationType = "upsert",
                status = "pending",
                attemptCount = 0,
                nextAttemptAtMillis = now,
                payloadHash = payloadHash,
                entityUpdatedAt = place.updatedAt,
                entityServerRevision = existing?.serverRevision,
                errorCode = null,
                errorMessage = null,
                createdAt = now,
                updatedAt = now,
            ),
        )
        // Runs after the insert and passes the new id, so the fresh operation is left in place
        // while older upserts and deletes for this entity are dropped.
        operationDao.deleteSupersededRetryableOperations(entityType, entityId, "upsert", operationId)
        operationDao.deleteSupersededRetryableOperations(entityType, entityId, "delete", operationId)
    }
}
