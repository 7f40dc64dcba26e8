package com.example.tripforfun

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long
) {
    suspend fun refreshTripRouteArtifact(
        tripId: String,
        reason: String
    ): Result<TripRouteArtifactEntity?> = withContext(Dispatchers.IO) {
        runCatching {
            // An unknown trip returns a successful null without touching the local status.
            val trip = db.tripDao().getTripById(tripId) ?: return@runCatching null
            if (trip.displayMode == "POI_ONLY") {
                refreshLocalStatus()
                return@runCatching null
            }

            val originalPoints = getOriginalOrEffectiveTrackPointsForTrip(db, tripId)
                .map { point -> GeoPoint(point.lat, point.lon, point.timestamp) }
            val effectivePoints = getEffectiveTrackPointsForTrip(db, tripId)
                .map { point -> GeoPoint(point.lat, point.lon, point.timestamp) }
            // A route needs at least one original point and two effective points; too few points
            // count as nothing to build, not as an error.
            if (originalPoints.isEmpty() || effectivePoints.size < 2) {
                refreshLocalStatus()
                return@runCatching null
            }

            // One timestamp is passed to both the build and the persist step, so the artifacts and
            // the stored record carry the same time.
            val generatedAt = nowProvider.invoke()
            when (val build = buildUserSyncTripRouteArtifacts(
                tripId,
                originalPoints,
                effectivePoints,
                generatedAt,
                "edited"
            )) {
                is UserSyncRouteArtifactBuildResult.Failure -> {
                    val issueList = build.issues.joinToString(",") { it.name }
                    val message = "Route artifact could not be generated for $tripId: $issueList"
                    recordLocalStatusFailure(
                        code = "USER_SYNC_ROUTE_ARTIFACT_INVALID",
                        message = message
                    )
                    // Thrown inside runCatching, so callers get a failed Result, with the status
                    // failure already recorded.
                    throw tripForFunProblemException(
                        "USER_SYNC_ROUTE_ARTIFACT_INVALID",
                        "user_sync",
                        "Route artifact is invalid.",
                        "The local route artifact could not be generated before private sync.",
                        false,
                        metadata = mapOf(
                            "tripId" to tripId,
                            "reason" to reason,
                            "issues" to issueList
                        )
                    )
                }

                is UserSyncRouteArtifactBuildResult.Success -> {
                    persistRouteArtifact(
                        artifacts = build.artifacts,
                        generatedAt = generatedAt,
                        trip = trip
                    )
                }
            }
        }.also { result ->
            // Cancellation must propagate instead of being reported as a failed result.
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                if (error is CancellationException) {
                    throw error
                }
                // A non-cancellation failure can race with the job being cancelled, so this
                // rethrows cancellation instead of returning that failure.
                coroutineContext.ensureActive()
            }
        }
    }

}
