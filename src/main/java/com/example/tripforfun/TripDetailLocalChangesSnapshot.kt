/*
 * Builds a nine-value fingerprint from the trip, track points, POIs and route artifact: update
 * timestamps, list sizes, first and last ids, and a hash of the payload hash.
 */
package com.example.tripforfun

internal class TripDetailLocalChangesSnapshot : suspend (Trip?, List<TrackPoint>, List<POI>, TripRouteArtifactEntity?) -> List<Any?> {
    override suspend operator fun invoke(
        trip: Trip?,
        points: List<TrackPoint>,
        pois: List<POI>,
        artifact: TripRouteArtifactEntity?,
    ) = listOf(
        trip?.updatedAt ?: 0L,
        points.size,
        points.firstOrNull()?.pointId ?: 0L,
        points.lastOrNull()?.pointId ?: 0L,
        pois.size,
        pois.firstOrNull()?.poiId ?: 0L,
        pois.lastOrNull()?.poiId ?: 0L,
        artifact?.updatedAt ?: 0L,
        artifact?.payloadHash?.hashCode()?.toLong() ?: 0L,
    )
}
