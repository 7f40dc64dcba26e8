/*
 * Turns remote trip rows and trips into feed summaries, and holds a cancellation helper for catch
 * blocks. Both summary builders follow the same path: sort POIs by orderIndex and then timestamp,
 * thin the route or track to at most 40 preview points, pick the first POI image URL starting with
 * "http", and wrap the thinned points as a preview shape when there are at least two. The results
 * differ only in where the route points come from.
 */
package com.example.tripforfun

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Call this from a catch block. A CancellationException is rethrown. Otherwise ensureActive throws
 * if the current coroutine's job was cancelled. Only then does control return, so the caller can
 * handle the error.
 */
internal suspend inline fun rethrowIfCancellation(error: Throwable): Unit = with(error) {
    if (this is CancellationException) {
        throw this
    }
    currentCoroutineContext().ensureActive()
}

internal fun RemoteTripDetailRow.toFeedSummary(pois: List<RemotePoi>): RemoteTripSummary {
    val sortedPois = pois.sortedBy(RemotePoi::orderIndex)
    val feedPois = sortedPois.toFeedPreviewPois()
    // Prefers the stored route geometry's preview points. It falls back to trackData when the
    // geometry is null or yields no points.
    val previewGeometry = routeGeometry?.previewRoutePoints().orEmpty().ifEmpty {
        trackData.toGeoPoints()
    }
    val previewTrackPoints = buildTrackPreview(previewGeometry.map(GeoPoint::toRemoteTrackPoint))
    // Looks through POIs in feed order and keeps the first image URL that starts with "http".
    val firstImageUrl = feedPois.firstNotNullOfOrNull { it.imageUrl?.takeIf { value -> value.startsWith("http") } }

    return RemoteTripSummary(
        id = id.orEmpty(),
        title = title,
        userId = userId,
        startTime = startTime,
        tripType = tripType,
        distanceMeters = distanceMeters,
        durationMillis = durationMillis,
        avgSpeedKmh = avgSpeedKmh,
        username = username,
        previewImageUrl = firstImageUrl,
        previewPois = feedPois,
        poiCount = sortedPois.size,
        trackPreview = previewTrackPoints,
        trackPreviewGeometry = previewTrackPoints.toGeoPoints().toPreviewRouteShapeDto(),
        createdAt = createdAt
    )
}

/**
 * Same summary as toFeedSummary, but the points come from renderableTrackPoints instead of stored
 * route geometry.
 */
private fun RemoteTrip.toRemoteTripSummary(): RemoteTripSummary {
    val sortedPois = pois.sortedBy(RemotePoi::orderIndex)
    val feedPois = sortedPois.toFeedPreviewPois()
    val previewTrackPoints = buildTrackPreview(renderableTrackPoints().map { it.toRemoteTrackPoint() })
    val firstImageUrl = feedPois.firstNotNullOfOrNull { it.imageUrl?.takeIf { value -> value.startsWith("http") } }

    return RemoteTripSummary(
        id = id.orEmpty(),
        title = title,
        userId = userId,
        startTime = startTime,
        tripType = tripType,
        distanceMeters = distanceMeters,
        durationMillis = durationMillis,
        avgSpeedKmh = avgSpeedKmh,
        username = username,
        previewImageUrl = firstImageUrl,
        previewPois = feedPois,
        poiCount = sortedPois.size,
        trackPreview = previewTrackPoints,
        trackPreviewGeometry = previewTrackPoints.toGeoPoints().toPreviewRouteShapeDto(),
        createdAt = createdAt
    )
}

/**
 * Because the sort is stable, POIs with equal orderIndex and timestamp keep their input order.
 */
internal fun List<RemotePoi>.toFeedPreviewPois(): List<RemotePoi> =
    asSequence()
        .sortedWith(compareBy(RemotePoi::orderIndex).thenBy(RemotePoi::timestamp))
        .toList()

private fun buildTrackPreview(trackData: List<RemoteTrackPoint>, maxPoints: Int = 40): List<RemoteTrackPoint> {
    if (trackData.size <= maxPoints) return trackData
    // For 41 points, step = 40/39 ≈ 1.026. Index 38 maps to 38 and index 39 maps to 40, so one
    // point is skipped.
    val step = (trackData.size - 1).toDouble() / (maxPoints - 1).toDouble()
    return buildList {
        // coerceAtMost keeps rounding of index * step within lastIndex. distinctBy can leave fewer
        // than maxPoints when the same point is picked twice.
        repeat(maxPoints) { index ->
            add(trackData[(index * step).toInt().coerceAtMost(trackData.lastIndex)])
        }
    }.distinctBy { Triple(it.lat, it.lon, it.timestamp) }
}

/**
 * Returns null for fewer than two points, which cannot form a route shape.
 */
private fun List<GeoPoint>.toPreviewRouteShapeDto(): RouteShape2DDto? =
    takeIf { it.size >= 2 }?.let {
        it.toRouteShape2DDto(kind = RouteGeometryKind.PREVIEW, simplified = true)
    }
