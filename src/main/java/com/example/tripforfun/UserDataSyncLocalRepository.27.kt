package com.example.tripforfun

import java.util.Locale

internal class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long,
) {
    // Queues an upsert for a trip POI: builds the payload and its hash, updates the entity sync
    // state, queues the operation, and removes superseded retryable operations.
    private suspend fun enqueueTripPoiUpsertInternal(poi: POI, reason: String) {
        // POIs without a non-blank remote ID are skipped without queuing anything.
        val remoteId = poi.remoteId?.takeIf { it.isNotBlank() } ?: return
        val payload = poi.toUserSyncTripPoiPayloadDto()
        val payloadJson = tripForFunNetworkJson.encodeToString(
            UserSyncTripPoiPayloadDto.serializer(),
            payload,
        )
        val payloadHash = sha256Hex(payloadJson.encodeToByteArray())
        val entityType = "TRIP_POI".lowercase(Locale.US)
        val entityId = tripPoiEntityId(
            localTripId = poi.tripId,
            tripRemoteId = remoteId,
        )
        val existing = db.userSyncEntityStateDao().get(entityType, entityId)
        val syncState = routeArtifactSyncStateAfterRefresh(
            existing?.payloadHash,
            existing?.syncState,
            payloadHash,
        )
        // When the state comes back "synced", neither the entity state nor an operation is
        // written.
        if (syncState == "synced") {
            return
        }
        val now = nowProvider()
        // Errors are cleared, but lastSyncedAt and serverRevision carry over from the previous
        // state.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType = entityType,
                entityId = entityId,
                payloadHash = payloadHash,
                syncState = "pending",
                lastSyncedAt = existing?.lastSyncedAt,
                serverRevision = existing?.serverRevision,
                lastErrorCode = null,
                lastErrorMessageSafe = null,
                updatedAtMs = now,
            ),
        )
        // The ID embeds the first 16 hex characters of the payload hash, so re-queuing an
        // identical payload overwrites the same operation, while a changed payload gets a new one.
        val opId = "user-sync:$entityType:upsert:$entityId:${payloadHash.take(16)}"
            .toStableUserSyncOperationId()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = opId,
                entityType = entityType,
                entityId = entityId,
                operationType = "upsert",
                syncState = "pending",
                attemptCount = 0,
                nextAttemptAtMs = now,
                payloadHash = payloadHash,
                payloadUpdatedAtMs = payload.updatedAtMs,
                expectedServerRevision = existing?.serverRevision,
                lastErrorCode = null,
                lastErrorMessageSafe = null,
                createdAtMs = now,
                updatedAtMs = now,
            ),
        )
        // This runs after the new operation is written, so it is kept. Older retryable upserts and
        // deletes for this entity are dropped.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = entityId,
            operationType = "upsert",
            keepOperationId = opId,
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = entityId,
            operationType = "delete",
            keepOperationId = opId,
        )
    }

}
