/*
 * Route preview result: path points, total distance and duration, a source tag, alternative
 * variants and an optional ranking run ID.
 */
package com.example.tripforfun

data class TripArchitectRoutePreview(
    val points: List<GeoPoint>,
    val distanceMeters: Double,
    val durationSeconds: Int,
    val source: String,
    val variants: List<TripArchitectRoutePreviewVariant> = emptyList(),
    val rankingRunId: String? = null,
)
