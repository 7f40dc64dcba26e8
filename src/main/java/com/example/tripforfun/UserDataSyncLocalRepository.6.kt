package com.example.tripforfun

import java.io.File

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val mediaRootProvider: (() -> File)? = null,
    private val executionPersistence: TripArchitectExecutionPersistence? = null,
) {
    // Route execution state is a single entity under the fixed id "route_execution_state", shared
    // by upsert and delete.
    private suspend fun refreshRouteExecutionStateForSync(manual: Boolean) {
        // Without execution persistence nothing is queued, not even a delete.
        val persistence = executionPersistence ?: return
        val payload = persistence.toUserSyncRouteExecutionStatePayloadDto()
        if (payload == null) {
            // No local execution state: queue a delete only if a synced entity is still recorded.
            if (db.userSyncEntityStateDao().get(
                    syncEntityTypeValue(UserSyncEntityType.ROUTE_EXECUTION_STATE),
                    "route_execution_state",
                ) != null
            ) {
                // The delete time comes from nowProvider, so an injected clock controls it.
                enqueueGenericEntityDeleteInternal(
                    entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE,
                    entityId = "route_execution_state",
                    deletedAt = nowProvider(),
                )
            }
            return
        }
        // The payload's updatedAtMs is passed as the local revision, alongside a hash of the
        // payload serialized with its own serializer.
        enqueueGenericEntityUpsertInternal(
            entityType = UserSyncEntityType.ROUTE_EXECUTION_STATE,
            entityId = "route_execution_state",
            payloadHash = payloadHash(payload, UserSyncRouteExecutionStatePayloadDto.serializer()),
            localRevision = payload.updatedAtMs,
            reason = if (manual) "manual_sync" else "sync_preflight",
        )
    }

    private suspend fun refreshMediaAssetsForSync(manual: Boolean) {
        // Without a media root provider, media assets are skipped entirely.
        if (mediaRootProvider == null) return
        collectCurrentMediaAssets().forEach { asset ->
            enqueueGenericEntityUpsertInternal(
                entityType = UserSyncEntityType.MEDIA_ASSET,
                entityId = asset.mediaId,
                payloadHash = asset.payloadHash,
                localRevision = asset.updatedAtMs,
                reason = if (manual) "manual_sync" else "sync_preflight",
            )
        }
    }

}
