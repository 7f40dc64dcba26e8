package com.example.tripforfun

// Builders that turn a pending user sync operation into a sync mutation for trips, my places,
// trip POIs and saved public places.
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
) {
    private suspend fun buildTripMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        // Deletes are matched case-insensitively and built before any lookup, because the local
        // row is expected to be gone.
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(UserSyncEntityType.TRIP)
        }
        // If the trip no longer exists locally, the queued operation is removed and nothing is
        // sent. Only a delete operation can still reach the server for this entity.
        val trip = db.tripDao().getTripById(operation.entityId) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        val artifact = db.tripRouteArtifactDao().getByTripId(trip.tripId)
        val payload = trip.toUserSyncTripPayloadDto(artifact)
        // The hash and byte size both come from this one encoded string, so they describe the same
        // body. The size counts UTF-8 bytes, not characters: "é" counts 2.
        val rawBody = tripForFunNetworkJson.encodeToString(UserSyncTripPayloadDto.serializer(), payload)
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.TRIP,
            entityId = trip.tripId,
            operation = "upsert",
            operationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            localRevision = operation.localRevision,
            logicalUpdatedAtMs = trip.updatedAt,
            payloadHash = operation.payloadHash ?: sha256Hex(rawBody.encodeToByteArray()),
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncTripPayloadDto.serializer(), payload),
            rawPayloadBytes = rawBody.encodeToByteArray().size.toLong(),
        )
    }

    private suspend fun buildMyPlaceMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            // A deleted place has no row to read a timestamp from, so the local revision doubles
            // as the logical update time.
            return UserSyncMutationDto(
                entityType = UserSyncEntityType.MY_PLACE,
                entityId = operation.entityId,
                operation = "delete",
                operationId = operation.operationId,
                baseServerRevision = operation.baseServerRevision,
                localRevision = operation.localRevision,
                logicalUpdatedAtMs = operation.localRevision,
                payloadHash = operation.payloadHash ?: myPlaceDeletePayloadHash(operation),
                deleted = true,
            )
        }
        val place = db.myPlaceDao().getById(operation.entityId) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        val payload = place.toUserSyncMyPlacePayloadDto()
        val rawBody = tripForFunNetworkJson.encodeToString(UserSyncMyPlacePayloadDto.serializer(), payload)
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.MY_PLACE,
            entityId = place.placeId,
            operation = "upsert",
            operationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            localRevision = operation.localRevision,
            logicalUpdatedAtMs = place.updatedAt,
            payloadHash = operation.payloadHash ?: sha256Hex(rawBody.encodeToByteArray()),
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncMyPlacePayloadDto.serializer(), payload),
            rawPayloadBytes = rawBody.encodeToByteArray().size.toLong(),
        )
    }

    private suspend fun buildTripPoiMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return UserSyncMutationDto(
                entityType = UserSyncEntityType.TRIP_POI,
                entityId = operation.entityId,
                operation = "delete",
                operationId = operation.operationId,
                baseServerRevision = operation.baseServerRevision,
                localRevision = operation.localRevision,
                logicalUpdatedAtMs = operation.localRevision,
                payloadHash = operation.payloadHash ?: genericDeletePayloadHash(operation),
                deleted = true,
            )
        }
        // An unparsable POI id is recorded as a non-retryable failure and then thrown, so the
        // operation stays queued with its error instead of being silently dropped like a missing
        // row.
        val entityKey = operation.entityId.toTripPoiEntityKey() ?: run {
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_TRIP_POI_ENTITY_ID_INVALID",
                message = "Invalid private trip POI entity id: ${operation.entityId}",
            )
            throw UserSyncMutationBuildFailure()
        }
        // A POI that no longer resolves for this trip drops its queued operation, as for the other
        // missing entities.
        val poi = db.getEffectiveTripPoiByRemoteId(
            entityKey.tripId,
            entityKey.poiRemoteId,
        ) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        val payload = poi.toUserSyncTripPoiPayloadDto()
        val rawBody = tripForFunNetworkJson.encodeToString(UserSyncTripPoiPayloadDto.serializer(), payload)
        // The composite key from the operation is kept as the entity id, not the POI's remote id
        // alone.
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.TRIP_POI,
            entityId = operation.entityId,
            operation = "upsert",
            operationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            localRevision = operation.localRevision,
            logicalUpdatedAtMs = payload.updatedAtMs,
            payloadHash = operation.payloadHash ?: sha256Hex(rawBody.encodeToByteArray()),
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncTripPoiPayloadDto.serializer(), payload),
            rawPayloadBytes = rawBody.encodeToByteArray().size.toLong(),
        )
    }

    private suspend fun buildSavedPublicPlaceMutation(operation: UserSyncOperationEntity): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return operation.toGenericDeleteMutation(UserSyncEntityType.SAVED_PUBLIC_PLACE)
        }
        val saved = db.savedPublicPlaceDao().getById(operation.entityId) ?: run {
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        // The saved time stands in for both the logical time and the local revision, replacing the
        // operation's own localRevision.
        return operation.toJsonPayloadMutation(
            entityType = UserSyncEntityType.SAVED_PUBLIC_PLACE,
            entityId = saved.placeId,
            logicalUpdatedAtMs = saved.savedAt,
            localRevision = saved.savedAt,
            payload = saved.toUserSyncSavedPublicPlacePayloadDto(),
            serializer = UserSyncSavedPublicPlacePayloadDto.serializer(),
        )
    }

}
