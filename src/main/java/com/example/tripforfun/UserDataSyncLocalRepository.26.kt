package com.example.tripforfun

import java.util.Locale

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {

    // Refreshes the stored points of a syncable trip and queues their upserts and stale deletes.
    private suspend fun refreshTripPoisForSyncableTripInternal(trip: Trip, reason: String) {
        // Active and POI-only trips queue nothing.
        if (trip.status == "active" || trip.displayMode == "POI_ONLY") return

        // Entity type is stored lowercase ("trip_poi"), so the prefix lookup below has to use this
        // exact value.
        val entityType = "TRIP_POI".lowercase(Locale.US)
        val now = nowProvider()
        val effectivePois = db.getEffectivePoisForTrip(trip.tripId)
        val normalizedCurrentPois = effectivePois.mapIndexed { index, poi ->
            val stableRemoteId = poi.withStableTripPoiRemoteId(index)
            // Points without a remote id get the stable one persisted.
            if (poi.remoteId.isNullOrBlank()) {
                db.poiDao().updatePOI(
                    poi.copy(
                        remoteId = stableRemoteId.remoteId,
                        updatedAt = maxOf(poi.updatedAt, poi.timestamp, now)
                    )
                )
            }
            // sortOrder follows list position, and updatedAt is never older than the trip's.
            stableRemoteId.copy(
                sortOrder = index,
                updatedAt = maxOf(stableRemoteId.updatedAt, stableRemoteId.timestamp, trip.updatedAt)
            )
        }

        normalizedCurrentPois.forEach { poi ->
            enqueueTripPoiUpsertInternal(poi, reason)
        }

        // Upserts above are queued even when automatic deletes are turned off.
        if (!canAutoQueueMissingUserSyncEntityDelete(UserSyncEntityType.TRIP_POI)) return

        val currentTripPoiEntityIds = normalizedCurrentPois
            .mapNotNull { poi ->
                poi.remoteId?.let { remoteId ->
                    tripPoiEntityId(trip.tripId, remoteId)
                }
            }
            .toSet()
        // A stored entity under this trip's "tripId:" prefix that no current point maps to gets a
        // delete queued.
        db.userSyncEntityStateDao()
            .getByEntityTypeAndEntityIdPrefix(
                entityType,
                "${trip.tripId}:"
            )
            .filterNot { entity -> currentTripPoiEntityIds.contains(entity.entityId) }
            .forEach { entity ->
                enqueueTripPoiDeleteInternal(entity.entityId, now)
            }
    }

}
