/*
 * Rebuilds local track points for each listed trip from its stored route artifact. It adds each
 * success to the caller's shared counter, and marks the artifact failed when restoring or writing
 * throws.
 */
package com.example.tripforfun

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun UserDataSyncLocalRepository.repairMissingRouteMaterializationsInTransaction(
    missingTripIds: List<String>,
    repaired: Ref.IntRef
) {
    missingTripIds.forEach { tripId ->
        val entity = db.tripRouteArtifactDao().getByTripId(tripId) ?: return@forEach
        runCatching {
            val points = entity.restoreTrackPoints()
            // Existing points are cleared first, so the restored points replace them rather than
            // being added to them.
            db.trackPointDao().deletePointsForTrip(tripId)
            db.trackPointDao().insertAll(points)
            repaired.element++
        }.onFailure { error ->
            if (error is CancellationException) throw error
            db.tripRouteArtifactDao().markFailed(
                tripId,
                "failed",
                "USER_SYNC_ROUTE_MATERIALIZATION_FAILED",
                error.message ?: "Route artifact could not be materialized into local track points.",
                nowProvider()
            )
        }
    }
}
