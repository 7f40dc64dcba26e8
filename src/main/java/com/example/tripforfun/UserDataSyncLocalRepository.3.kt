package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long,
) {
    suspend fun refreshArtifactsForSyncableTrips(manual: Boolean): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        // Captured once before any refresh, so a manual sync records its start time, not its end.
        val now = nowProvider()
        val trips = db.tripDao().getAllTrips()
            .filter { it.status != "active" && it.displayMode != "POI_ONLY" }
        trips.forEach { trip ->
            val current = db.tripRouteArtifactDao().getByTripId(trip.tripId)
            // A route artifact is rebuilt only when none exists or it is strictly older than the
            // trip; equal timestamps count as current.
            if (current == null || current.updatedAt < trip.updatedAt) {
                val result = refreshTripRouteArtifact(
                    tripId = trip.tripId,
                    reason = if (manual) "manual_sync" else "sync_preflight",
                )
                // A failed refresh is tolerated unless the sync itself was cancelled.
                if (result.isFailure) {
                    currentCoroutineContext().ensureActive()
                }
            }
            // Trip POIs are refreshed for every syncable trip, even when the route artifact was
            // current or its refresh failed.
            refreshTripPoisForSyncableTripInternal(
                trip = trip,
                reason = if (manual) "manual_sync" else "sync_preflight",
            )
        }
        refreshMyPlacesForSync(manual)
        refreshSavedPublicPlacesForSync(manual)
        refreshBuilderSessionsForSync(manual)
        refreshBuilderBasketItemsForSync(manual)
        refreshBuilderSessionItemsForSync(manual)
        refreshBuilderPlanSnapshotsForSync(manual)
        refreshRouteExecutionStateForSync(manual)
        refreshMediaAssetsForSync(manual)
        // Only manual syncs pass a timestamp; preflight passes null.
        refreshLocalStatus(if (manual) now else null)
    }

    private suspend fun refreshMyPlacesForSync(manual: Boolean) {
        val places = db.myPlaceDao().getAll()
        places.forEach { place ->
            enqueueMyPlaceUpsertInternal(
                place = place,
                reason = if (manual) "manual_sync" else "sync_preflight",
            )
        }
    }

}
