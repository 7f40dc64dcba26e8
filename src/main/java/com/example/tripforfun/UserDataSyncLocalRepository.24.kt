package com.example.tripforfun

import java.util.Locale

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {
    private suspend fun enqueueTripUpsert(trip: Trip, artifact: TripRouteArtifactEntity?) {
        val payload = trip.toUserSyncTripPayloadDto(artifact)
        // The hash covers the serialized DTO, so equal payloads give equal hashes.
        val payloadHash = tripForFunNetworkJson
            .encodeToString(UserSyncTripPayloadDto.serializer(), payload)
            .let { encoded -> sha256Hex(encoded.encodeToByteArray()) }
        // Locale.US keeps the mapping fixed. In a Turkish locale "TRIP" would lowercase with a
        // dotless ı and give a different entity type string.
        val entityType = "TRIP".lowercase(Locale.US)
        // The id ends with the first 16 hex characters (64 bits) of the payload hash. Re-queuing
        // an unchanged trip yields the same id, and any payload change yields a new one.
        val operationId = toStableUserSyncOperationId(
            listOf(
                "user-sync",
                entityType,
                "upsert",
                trip.tripId,
                payloadHash.take(16)
            ).joinToString(":")
        )
        val now = nowProvider()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = trip.tripId,
                operationType = "upsert",
                state = "pending",
                retryCount = 0,
                nextAttemptAt = now,
                payloadHash = payloadHash,
                updatedAt = trip.updatedAt,
                serverRevision = null,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = now,
                consumedAt = now
            )
        )
        // This runs after the upsert, so the new row already exists. preservedOperationId keeps
        // that row while other retryable upserts for this trip are dropped.
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = trip.tripId,
            operationType = "upsert",
            preservedOperationId = operationId
        )
    }

    private suspend fun enqueueRouteArtifactUpsert(artifact: TripRouteArtifactEntity) {
        val entityType = "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US)
        // The artifact's stored payloadHash feeds both the id and the row, so nothing is
        // re-serialized here.
        val operationId = toStableUserSyncOperationId(
            listOf(
                "user-sync",
                entityType,
                "upsert",
                artifact.tripId,
                artifact.payloadHash.take(16)
            ).joinToString(":")
        )
        val now = nowProvider()
        db.userSyncOperationDao().upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = artifact.tripId,
                operationType = "upsert",
                state = "pending",
                retryCount = 0,
                nextAttemptAt = now,
                payloadHash = artifact.payloadHash,
                updatedAt = artifact.updatedAt,
                serverRevision = artifact.serverRevision,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = now,
                consumedAt = now
            )
        )
        db.userSyncOperationDao().deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = artifact.tripId,
            operationType = "upsert",
            preservedOperationId = operationId
        )
    }

    // Queues a delete and drops any pending upserts and older deletes for the same trip.
    internal suspend fun enqueueTripDeleteInternal(tripId: String, deletedAt: Long) {
        val entityType = syncEntityTypeValue(UserSyncEntityType.TRIP)
        // deletedAt is part of the hash, so repeating a delete with the same timestamp maps to the
        // same operationId, and a delete with another timestamp gets a new one.
        val payloadHash = sha256Hex(
            "delete:$entityType:$tripId:$deletedAt".encodeToByteArray()
        )
        val operationId = toStableUserSyncOperationId(
            listOf(
                "user-sync",
                entityType,
                "delete",
                tripId,
                payloadHash.take(16)
            ).joinToString(":")
        )
        val dao = db.userSyncOperationDao()
        // Every timestamp on this row is deletedAt, not nowProvider.
        dao.upsert(
            UserSyncOperationEntity(
                operationId = operationId,
                entityType = entityType,
                entityId = tripId,
                operationType = "delete",
                state = "pending",
                retryCount = 0,
                nextAttemptAt = deletedAt,
                payloadHash = payloadHash,
                updatedAt = deletedAt,
                serverRevision = null,
                lastErrorCode = null,
                lastErrorMessage = null,
                createdAt = deletedAt,
                consumedAt = deletedAt
            )
        )
        dao.deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operationType = "upsert",
            preservedOperationId = operationId
        )
        dao.deleteSupersededRetryableOperations(
            entityType = entityType,
            entityId = tripId,
            operationType = "delete",
            preservedOperationId = operationId
        )
    }
}
