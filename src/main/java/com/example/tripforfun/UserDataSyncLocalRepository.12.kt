package com.example.tripforfun

import java.util.Locale

/**
 * Applies pulled remote changes for trip POIs and saved public places to the local database.
 */
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    // Returns false only when the payload's trip is missing locally. Deletes and unparsable ids
    // count as applied.
    suspend fun applyRemoteTripPoiChange(change: UserSyncChangeDto): Boolean {
        // Locale.US keeps the lowercased key the same on every device locale.
        val entityType = "TRIP_POI".lowercase(Locale.US)
        if (change.isDeleteOperation()) {
            val parts = change.entityId.toTripPoiEntityKey() ?: return true
            val localPois = db.poiDao().getPOIsByRemoteId(parts.tripId, parts.poiRemoteId)
            // The sync state is dropped so the repair upsert is tracked as a fresh local change.
            if (localPois.shouldPreserveLocalTripPoiOnRemoteDelete()) {
                db.userSyncEntityStateDao().delete(
                    entityType = entityType,
                    entityId = change.entityId
                )
                // Push the preserved local POI back so the remote side gets it again.
                localPois.localTripPoiForRemoteDeleteRepair()?.let { poi ->
                    enqueueTripPoiUpsertInternal(
                        poi = poi,
                        reason = "remote_delete_local_preserve"
                    )
                }
                return true
            }
            // Local POI rows are left in place; only the sync state is cleared.
            db.userSyncEntityStateDao().delete(
                entityType = entityType,
                entityId = change.entityId
            )
            return true
        }

        // A non-delete change without a payload throws rather than being skipped.
        val payload = tripForFunNetworkJson.decodeFromJsonElement(
            UserSyncTripPoiPayloadDto.serializer(),
            change.payload ?: error("Pulled trip_poi change ${change.entityId} did not include a payload.")
        )
        db.tripDao().getTripById(payload.tripId) ?: return false
        val entityId = tripPoiEntityId(
            tripId = payload.tripId,
            poiRemoteId = payload.poiId
        )
        // Edited rows for this remote id are removed first, so a repeated pull leaves a single
        // restored copy.
        db.poiDao().deleteEditedPOIsByRemoteId(
            tripId = payload.tripId,
            poiRemoteId = payload.poiId
        )
        db.poiDao().insertPOI(payload.toRestoredEditedPoi())
        db.userSyncEntityStateDao().upsert(
            UserSyncEntityStateEntity(
                entityType,
                entityId,
                change.payloadHash,
                "synced",
                nowProvider(),
                change.serverRevision,
                null,
                null,
                payload.updatedAtMs
            )
        )
        return true
    }

    suspend fun applyRemoteSavedPublicPlaceChange(change: UserSyncChangeDto) {
        val entityType = syncEntityTypeValue(UserSyncEntityType.SAVED_PUBLIC_PLACE)
        if (change.isDeleteOperation()) {
            db.savedPublicPlaceDao().deleteById(change.entityId)
            db.userSyncEntityStateDao().delete(entityType, change.entityId)
            return
        }

        val payload = tripForFunNetworkJson.decodeFromJsonElement(
            UserSyncSavedPublicPlacePayloadDto.serializer(),
            change.payload ?: error("Pulled saved_public_place change ${change.entityId} did not include a payload.")
        )
        db.savedPublicPlaceDao().upsert(payload.toRestoredSavedPublicPlace())
        // The state is keyed by the payload's placeId, not change.entityId.
        markPulledGenericEntitySynced(
            entityType = entityType,
            entityId = payload.placeId,
            payloadHash = change.payloadHash,
            serverRevision = change.serverRevision,
            updatedAt = payload.savedAtMs
        )
    }
}
