package com.example.tripforfun

import org.maplibre.android.maps.MapLibreMap

/*
 * What the feed trip detail map needs besides its layers (UpdateFeedDetailMapLayers.kt): gestures off while a segment
 * handle is dragged, the selected segment's index range and the GeoJSON of its two handles.
 */

/** Pans, zooms, rotates and tilts the map only while [enabled]. */
internal fun setFeedDetailMapGesturesEnabled(map: MapLibreMap, enabled: Boolean) {
    map.uiSettings.isScrollGesturesEnabled = enabled
    map.uiSettings.isZoomGesturesEnabled = enabled
    map.uiSettings.isRotateGesturesEnabled = enabled
    map.uiSettings.isTiltGesturesEnabled = enabled
}

/** True when every point has a timestamp and each one is later than the one before. */
internal fun hasIncreasingTimestamps(points: List<GeoPoint>): Boolean =
    points.size >= 2 && points.all { it.timestamp > 0L } && points.zipWithNext().all { (a, b) -> b.timestamp > a.timestamp }

/** The selected segment as an index range of [trackPoints], fitted as the state fits it; null under two points. */
internal fun selectedFeedSegmentRange(trackPoints: List<GeoPoint>, startIndex: Int, endIndex: Int): IntRange? =
    normalizeFeedSegmentIndexRange(pointCount = trackPoints.size, startIndex = startIndex, endIndex = endIndex)
        ?.let { range -> range.startIndex..range.endIndex }

/**
 * A FeatureCollection of the two handles, at the segment's start and end points, each with its `handle` name
 * ([FeedTripSegmentHandle]); null when either point has no valid coordinates.
 */
internal fun buildSegmentHandleGeoJson(trackPoints: List<GeoPoint>, startIndex: Int, endIndex: Int): String? {
    val start = trackPoints.getOrNull(startIndex)?.takeIf { it.hasValidCoordinates() } ?: return null
    val end = trackPoints.getOrNull(endIndex)?.takeIf { it.hasValidCoordinates() } ?: return null
    return "{\"type\":\"FeatureCollection\",\"features\":[" +
        listOf(FeedTripSegmentHandle.START to start, FeedTripSegmentHandle.END to end).joinToString(",") { (handle, point) ->
            "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" +
                "${"%.8f".format(java.util.Locale.US, point.lon)},${"%.8f".format(java.util.Locale.US, point.lat)}]}," +
                "\"properties\":{\"handle\":\"${handle.name}\"}}"
        } +
        "]}"
}
