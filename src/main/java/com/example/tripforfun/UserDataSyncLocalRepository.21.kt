package com.example.tripforfun

import android.util.Base64

class UserDataSyncLocalRepository(private val db: AppDatabase) {

    private suspend fun buildMediaAssetMutation(
        operation: UserSyncOperationEntity,
    ): UserSyncMutationDto? {
        // Deletes are checked before any local lookup, so they still build when the local record
        // is already gone.
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return toGenericDeleteMutation(operation, UserSyncEntityType.MEDIA_ASSET)
        }
        val asset = collectCurrentMediaAssets()
            .firstOrNull { it.mediaId == operation.entityId }
        if (asset == null) {
            markOperationFailure(
                operation = operation,
                retryable = true,
                code = "USER_SYNC_MEDIA_ASSET_LOCAL_FILE_MISSING",
                message = "Private media asset ${operation.entityId} was not found in the current local media scan.",
            )
            return null
        }
        val payload = asset.toUserSyncMediaAssetPayloadDto()
        val payloadJson = tripForFunNetworkJson.encodeToString(UserSyncMediaAssetPayloadDto.serializer(), payload)
        // The whole file is read into memory, gzipped and Base64-encoded; rawArchiveJsonBytes
        // carries the uncompressed size, e.g. a 1000-byte file reports 1000.
        val raw = asset.file.readBytes()
        // The operation's stored payloadHash takes precedence over the asset's current one.
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.MEDIA_ASSET,
            entityId = asset.mediaId,
            operation = "upsert",
            operationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            localRevision = operation.localRevision,
            updatedAt = asset.updatedAtMs,
            payloadHash = operation.payloadHash ?: asset.payloadHash,
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncMediaAssetPayloadDto.serializer(), payload),
            rawArchiveEncoding = "gzip",
            rawArchiveCompressedBase64 = Base64.encodeToString(gzip(raw), Base64.NO_WRAP),
            rawArchiveJsonBytes = raw.size,
        ).also {
            // The blank check only records a failure; the built mutation is still returned to the
            // caller.
            if (payloadJson.isBlank()) {
                markOperationFailure(operation, false, "USER_SYNC_MEDIA_PAYLOAD_EMPTY", "Media asset payload was empty.")
            }
        }
    }

    private suspend fun buildRouteArtifactMutation(
        operation: UserSyncOperationEntity,
    ): UserSyncMutationDto? {
        if (operation.operation.equals("delete", ignoreCase = true)) {
            return toGenericDeleteMutation(operation, UserSyncEntityType.TRIP_ROUTE_ARTIFACT)
        }
        val artifact = db.tripRouteArtifactDao().getByTripId(operation.entityId)
        if (artifact == null) {
            // A missing artifact drops the queued operation outright, with no failure recorded,
            // unlike a missing media asset, which stays queued as retryable.
            db.userSyncOperationDao().deleteById(operation.operationId)
            return null
        }
        val effectiveSnapshot = runCatching {
            tripForFunNetworkJson.decodeFromString(
                UserSyncEffectiveRouteSnapshotDto.serializer(),
                artifact.effectiveSnapshotJson,
            )
        }.getOrElse { error ->
            markOperationFailure(
                operation = operation,
                retryable = false,
                code = "USER_SYNC_EFFECTIVE_SNAPSHOT_INVALID",
                message = error.message ?: "Effective route snapshot could not be decoded.",
            )
            // The failure is recorded as non-retryable before throwing, so a caller that catches
            // UserSyncMutationBuildFailure does not need to record it again.
            throw UserSyncMutationBuildFailure()
        }
        val payload = artifact.toUserSyncTripRouteArtifactPayloadDto(effectiveSnapshot)
        val payloadJson = tripForFunNetworkJson.encodeToString(UserSyncTripRouteArtifactPayloadDto.serializer(), payload)
        return UserSyncMutationDto(
            entityType = UserSyncEntityType.TRIP_ROUTE_ARTIFACT,
            entityId = artifact.tripId,
            operation = "upsert",
            operationId = operation.operationId,
            baseServerRevision = operation.baseServerRevision,
            localRevision = operation.localRevision,
            updatedAt = artifact.updatedAt,
            payloadHash = artifact.payloadHash,
            payload = tripForFunNetworkJson.encodeToJsonElement(UserSyncTripRouteArtifactPayloadDto.serializer(), payload),
            rawArchiveEncoding = artifact.rawArchiveEncoding,
            rawArchiveCompressedBase64 = Base64.encodeToString(artifact.rawArchiveCompressed, Base64.NO_WRAP),
            rawArchiveJsonBytes = artifact.rawArchiveJsonBytes,
        ).also {
            if (payloadJson.isBlank()) {
                markOperationFailure(operation, false, "USER_SYNC_ROUTE_ARTIFACT_PAYLOAD_EMPTY", "Route artifact payload was empty.")
            }
        }
    }

}
