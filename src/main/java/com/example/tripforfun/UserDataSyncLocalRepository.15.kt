package com.example.tripforfun

import android.util.Base64
import java.io.File

/**
 * Applies pulled remote changes for route execution state and media assets to local
 * storage, and records them as synced.
 */
class UserDataSyncLocalRepository(
    internal val db: AppDatabase,
    internal val nowProvider: () -> Long,
    private val mediaRootProvider: (() -> File?)?,
    private val executionPersistence: TripArchitectExecutionPersistence?,
) {

    internal suspend fun applyRemoteRouteExecutionStateChange(change: UserSyncChangeDto) {
        val entityType = syncEntityTypeValue(UserSyncEntityType.ROUTE_EXECUTION_STATE)
        // Without execution persistence the change is skipped and no sync state is recorded for
        // it.
        val persistence = executionPersistence ?: return
        if (isDeleteOperation(change)) {
            // A delete clears all stored execution state, not only the state for this entity id.
            persistence.clearAll()
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }
        val payload = change.payload
            ?.let { tripForFunNetworkJson.decodeFromJsonElement(UserSyncRouteExecutionStatePayloadDto.serializer(), it) }
            ?: error("Pulled route_execution_state change ${change.entityId} did not include a payload.")
        val active = payload.activePayloadJson?.let { decodeRouteExecutionSessionFromStorage(it) }
        val last = payload.lastPayloadJson?.let { decodeRouteExecutionSessionFromStorage(it) }
        persistence.replace(active, last)
        markPulledGenericEntitySynced(
            entityType,
            "route_execution_state",
            change.payloadHash,
            change.serverRevision,
            payload.updatedAtMs,
        )
    }

    /**
     * Restores a pulled media asset to disk and points the local references at it.
     * Returns false when no media root is available or no local reference could be updated.
     */
    internal suspend fun applyRemoteMediaAssetChange(change: UserSyncChangeDto): Boolean {
        val entityType = syncEntityTypeValue(UserSyncEntityType.MEDIA_ASSET)
        // This is checked before the delete branch, so deletes also return false when no media
        // root is available.
        val mediaRoot = mediaRootProvider?.invoke() ?: return false
        if (isDeleteOperation(change)) {
            // Only the sync-state row is removed; files restored earlier stay on disk.
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return true
        }
        val payload = change.payload
            ?.let { tripForFunNetworkJson.decodeFromJsonElement(UserSyncMediaAssetPayloadDto.serializer(), it) }
            ?: error("Pulled media_asset change ${change.entityId} did not include a payload.")
        val compressedPayload = change.compressedPayloadBase64
            ?.takeUnless { it.isBlank() }
            ?.let { Base64.decode(it, Base64.DEFAULT) }
            ?: error("Pulled media_asset change ${change.entityId} did not include compressed bytes.")
        val mediaBytes = gunzip(compressedPayload)
        // Both checks throw before anything is written to disk, so a corrupt payload leaves no
        // file behind.
        check(mediaBytes.size == payload.byteSize) {
            "Pulled media_asset ${change.entityId} byte size did not match."
        }
        check(sha256Hex(mediaBytes) == payload.sha256) {
            "Pulled media_asset ${change.entityId} checksum did not match."
        }
        val target = restoredMediaFile(mediaRoot, payload.mediaId, payload.fileExtension)
        target.parentFile?.mkdirs()
        target.writeBytes(mediaBytes)
        // The file is already written at this point; if no reference is updated, it stays on disk
        // but the change is not marked synced.
        val referencesApplied = applyRestoredMediaReferences(db, payload, target.absolutePath)
        if (!referencesApplied) {
            return false
        }
        markPulledGenericEntitySynced(
            entityType,
            payload.mediaId,
            change.payloadHash,
            change.serverRevision,
            payload.updatedAtMs,
        )
        return true
    }

    private suspend fun markPulledGenericEntitySynced(
        entityType: String,
        entityId: String,
        payloadHash: String,
        serverRevision: Long,
        updatedAt: Long,
    ) {
        // The sync time comes from nowProvider, while updatedAt keeps the timestamp from the
        // payload.
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType,
                entityId,
                payloadHash,
                "synced",
                nowProvider(),
                serverRevision,
                null,
                null,
                updatedAt,
            ),
        )
    }
}
