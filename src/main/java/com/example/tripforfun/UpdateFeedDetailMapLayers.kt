/*
 * Rebuilds the feed-detail map's track, segment-selection and POI layers each time it runs, once
 * the map style is available. It first strips every layer and source whose id starts with
 * "track-", "poi-" or "segment-". It then redraws the track as one pink line or as colored runs,
 * adds the highlighted segment with its handles in selection mode, and adds numbered POI circles.
 * The camera is fitted only while cameraFitted is false, and the selected POI's screen position is
 * refreshed last so it reflects the new layers.
 */
package com.example.tripforfun

import android.graphics.Color
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource

fun updateFeedDetailMapLayers(
    map: MapLibreMap,
    trackPoints: List<GeoPoint>,
    tripType: TripType,
    routeActivity: RouteActivityDto?,
    segmentStartIndex: Int,
    segmentEndIndex: Int,
    isSegmentSelectionMode: Boolean,
    pois: List<PoiPoint>,
    draggedSegmentHandle: MutableState<FeedTripSegmentHandle?>,
    cameraFitted: MutableState<Boolean>,
    currentSelectedPoi: State<PoiPoint?>,
    currentOnPoiScreenPositionChange: State<(Offset) -> Unit>,
    mapRef: MutableState<MapLibreMap?>
) {
    // All changes happen inside the getStyle callback, so they apply to the loaded style rather
    // than to one still loading.
    map.getStyle { style ->
        try {
            // Map gestures stay disabled for as long as draggedSegmentHandle holds a handle, and
            // are enabled again once it is null.
            setFeedDetailMapGesturesEnabled(map, draggedSegmentHandle.value == null)
            // Remove existing track, POI and segment layers and sources
            style.layers
                .mapNotNull { it.id }
                .filter { it.startsWith("track-") || it.startsWith("poi-") || it.startsWith("segment-") }
                .forEach { layerId ->
                    try { style.removeLayer(layerId) } catch (_: Exception) {}
                }
            // Sources are removed only after their layers, so no remaining layer still refers to
            // them. The per-id try/catch lets one failed removal skip only that id.
            style.sources
                .mapNotNull { it.id }
                .filter { it.startsWith("track-") || it.startsWith("poi-") || it.startsWith("segment-") }
                .forEach { sourceId ->
                    try { style.removeSource(sourceId) } catch (_: Exception) {}
                }

            // Build track geometry explicitly as LineString coordinates.
            val canRenderActivityGradient = trackPoints.size <= 1800
            // Activity gradient runs are only computed for tracks of at most 1800 points. A
            // 2000-point track gets an empty list here and falls through to the downsampled path.
            val activityRuns = if (canRenderActivityGradient) {
                MapProcessing.generateGradientRuns(trackPoints, tripType, routeActivity)
            } else {
                emptyList()
            }
            // Without activity runs, the track is thinned to at most 1800 points while the segment
            // start and end indices are kept. With runs, the raw points are used unchanged.
            val polylineTrackPoints = if (activityRuns.isEmpty()) {
                MapProcessing.renderTrackForMap(
                    points = trackPoints,
                    maxPoints = 1800,
                    protectedIndices = setOf(segmentStartIndex, segmentEndIndex)
                )
            } else {
                trackPoints
            }

            if (polylineTrackPoints.isNotEmpty()) {
                // Speed coloring is possible only when activity runs exist or the thinned points
                // carry increasing timestamps. It is computed only when there are no activity
                // runs.
                val canRenderSpeedGradient =
                    activityRuns.isNotEmpty() || hasIncreasingTimestamps(polylineTrackPoints)
                val segments = if (activityRuns.isEmpty() && canRenderSpeedGradient) {
                    MapProcessing.generateGradientSegments(polylineTrackPoints, tripType)
                } else {
                    emptyList()
                }

                // A single plain line is drawn when neither gradient produced anything, or
                // whenever the trip type is NONE, even if runs exist.
                if ((activityRuns.isEmpty() && segments.isEmpty()) || tripType == TripType.NONE) {
                    // GeoJSON wants longitude before latitude. Locale.US keeps the decimal
                    // separator a dot, so the hand-built JSON stays valid in every locale.
                    val coords = polylineTrackPoints.joinToString(",") { point ->
                        "[${"%.8f".format(java.util.Locale.US, point.lon)},${"%.8f".format(java.util.Locale.US, point.lat)}]"
                    }
                    val geoJson = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[$coords]},\"properties\":{}}"
                    // Fixed ids beginning with "track-" ensure the next call's cleanup removes
                    // this source and layer.
                    style.addSource(GeoJsonSource("track-source", geoJson))

                    val layer = LineLayer("track-layer", "track-source")
                    layer.setProperties(
                        PropertyFactory.lineColor(Color.parseColor("#E91E63")),
                        PropertyFactory.lineWidth(4f),
                        PropertyFactory.lineOpacity(0.85f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round")
                    )
                    style.addLayer(layer)
                } else {
                    // Consecutive points sharing one color, drawn as a single line
                    data class ColorRun(val color: String, val points: List<GeoPoint>)

                    // Activity runs are used as they are. Speed segments are merged while adjacent
                    // ones share a color. Example: A→B red, B→C red, C→D green gives red [A,B,C]
                    // and green [C,D]. The shared point C keeps the two lines touching.
                    val runs: List<ColorRun> = if (activityRuns.isNotEmpty()) {
                        activityRuns.map { ColorRun(it.color, it.points) }
                    } else {
                        val grouped = mutableListOf<ColorRun>()
                        segments.forEach { seg ->
                            val last = grouped.lastOrNull()
                            if (last != null && last.color == seg.color) {
                                grouped[grouped.lastIndex] = last.copy(points = last.points + seg.to)
                            } else {
                                grouped.add(ColorRun(seg.color, listOf(seg.from, seg.to)))
                            }
                        }
                        grouped
                    }

                    for ((runIndex, run) in runs.withIndex()) {
                        // A run with fewer than two points cannot form a LineString, so it is
                        // skipped. Its index is still consumed, so the ids can have gaps.
                        if (run.points.size < 2) continue
                        val coords = run.points.joinToString(",") { point ->
                            "[${"%.8f".format(java.util.Locale.US, point.lon)},${"%.8f".format(java.util.Locale.US, point.lat)}]"
                        }
                        val geoJson = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[$coords]},\"properties\":{}}"
                        // The run index makes each source and layer id unique within one call, and
                        // the "track-" prefix ties them into the cleanup.
                        val sourceId = "track-g$runIndex-source"
                        style.addSource(GeoJsonSource(sourceId, geoJson))

                        val layer = LineLayer("track-g$runIndex-layer", sourceId)
                        layer.setProperties(
                            PropertyFactory.lineColor(Color.parseColor(run.color)),
                            PropertyFactory.lineWidth(4f),
                            PropertyFactory.lineOpacity(0.9f),
                            PropertyFactory.lineCap("round"),
                            PropertyFactory.lineJoin("round")
                        )
                        style.addLayer(layer)
                    }
                }
            }

            // A null range means no highlight or handles are drawn, even in selection mode.
            val selectedRange = selectedFeedSegmentRange(trackPoints, segmentStartIndex, segmentEndIndex)
            if (isSegmentSelectionMode && selectedRange != null) {
                // subList's end is exclusive, so last + 1 includes the end point. Points with
                // invalid coordinates are dropped, so the highlight can have fewer points than the
                // range.
                val selectedTrackPoints = trackPoints
                    .subList(selectedRange.first, selectedRange.last + 1)
                    .filter { it.hasValidCoordinates() }
                if (selectedTrackPoints.size >= 2) {
                    val coords = selectedTrackPoints.joinToString(",") { point ->
                        "[${"%.8f".format(java.util.Locale.US, point.lon)},${"%.8f".format(java.util.Locale.US, point.lat)}]"
                    }
                    val geoJson = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[$coords]},\"properties\":{}}"
                    style.addSource(GeoJsonSource("segment-track-source", geoJson))
                    val layer = LineLayer("segment-track-layer", "segment-track-source")
                    layer.setProperties(
                        PropertyFactory.lineColor(Color.parseColor("#00A7C8")),
                        PropertyFactory.lineWidth(8f),
                        PropertyFactory.lineOpacity(0.96f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round")
                    )
                    style.addLayer(layer)
                }

                // Handles are built from the full track and the range endpoints, whether or not
                // the highlight line above was drawn.
                val handleJson = buildSegmentHandleGeoJson(trackPoints, selectedRange.first, selectedRange.last)
                if (handleJson != null) {
                    style.addSource(GeoJsonSource("segment-handle-source", handleJson))
                    // A nearly invisible 30-radius circle is drawn beneath the visible 11-radius
                    // handle. Because it is still rendered, feature queries can find it over a
                    // wider area than the handle itself.
                    CircleLayer("segment-handle-touch-layer", "segment-handle-source").apply {
                        setProperties(
                            PropertyFactory.circleRadius(30f),
                            PropertyFactory.circleColor(Color.parseColor("#00A7C8")),
                            PropertyFactory.circleOpacity(0.01f)
                        )
                    }.also { style.addLayer(it) }
                    CircleLayer("segment-handle-layer", "segment-handle-source").apply {
                        setProperties(
                            PropertyFactory.circleRadius(11f),
                            PropertyFactory.circleColor(Color.parseColor("#FFFFFF")),
                            PropertyFactory.circleStrokeWidth(3f),
                            PropertyFactory.circleStrokeColor(Color.parseColor("#00A7C8")),
                            PropertyFactory.circleOpacity(1f)
                        )
                    }.also { style.addLayer(it) }
                }
            }

            // Add POI markers if available
            if (pois.isNotEmpty()) {
                val poiJson = "{\"type\":\"FeatureCollection\",\"features\":[" +
                    pois.joinToString(",") { poi ->
                        val noteEscaped = poi.note
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")
                            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
                        // Labels are one-based: a POI with orderIndex 0 shows "1".
                        val labelIndex = poi.orderIndex + 1
                        "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" +
                        "${"%.8f".format(java.util.Locale.US, poi.lon)},${"%.8f".format(java.util.Locale.US, poi.lat)}]},\"properties\":{\"note\":\"$noteEscaped\",\"index\":$labelIndex}}"
                    } +
                    "]}"
                val poiSource = GeoJsonSource("poi-source")
                poiSource.setGeoJson(poiJson)
                style.addSource(poiSource)

                // Add POI circle markers
                val poiCircleLayer = CircleLayer("poi-circle-layer", "poi-source")
                poiCircleLayer.setProperties(
                    PropertyFactory.circleRadius(16f),
                    PropertyFactory.circleColor(Color.parseColor("#FF9800")),
                    PropertyFactory.circleStrokeWidth(2.5f),
                    PropertyFactory.circleStrokeColor(Color.parseColor("#FFFFFF")),
                    PropertyFactory.circleOpacity(1f)
                )
                style.addLayer(poiCircleLayer)

                // Add POI index labels
                val poiTextLayer = SymbolLayer("poi-text-layer", "poi-source")
                // textField "{index}" reads each feature's index property. Allowing overlap and
                // ignoring placement keeps every number visible even where circles crowd together.
                poiTextLayer.setProperties(
                    PropertyFactory.textField("{index}"),
                    PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                    PropertyFactory.textSize(12f),
                    PropertyFactory.textColor(Color.parseColor("#FFFFFF")),
                    PropertyFactory.textAnchor("center"),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textIgnorePlacement(true)
                )
                style.addLayer(poiTextLayer)
            }

            // Fit camera to track with padding
            if (!cameraFitted.value) {
                // The bounds cover every track point and POI with valid coordinates.
                val boundsBuilder = LatLngBounds.Builder()
                trackPoints.filter { it.hasValidCoordinates() }.forEach {
                    boundsBuilder.include(LatLng(it.lat, it.lon))
                }
                pois.filter { it.hasValidCoordinates() }.forEach {
                    boundsBuilder.include(LatLng(it.lat, it.lon))
                }
                // If build throws, for example because nothing valid was included, cameraFitted
                // stays false and a later call tries again.
                try {
                    val bounds = boundsBuilder.build()
                    // When all included points coincide, the bounds have zero size. The camera
                    // then centers on that point at zoom 15 instead of fitting the bounds with 80
                    // px padding.
                    if (bounds.northEast == bounds.southWest) {
                        map.easeCamera(
                            CameraUpdateFactory.newLatLngZoom(bounds.center, 15.0),
                            1000
                        )
                    } else {
                        map.easeCamera(
                            CameraUpdateFactory.newLatLngBounds(bounds, 80),
                            1000
                        )
                    }
                    // The flag is set only after easing has started, so later calls leave the
                    // camera where the user moved it.
                    cameraFitted.value = true
                } catch (_: Exception) {
                    // fallback: just show track without fitting
                }
            }

            // Update selected POI position after layer changes
            updateSelectedPoiScreenPosition(
                currentSelectedPoi = currentSelectedPoi,
                currentOnPoiScreenPositionChange = currentOnPoiScreenPositionChange,
                mapRef = mapRef
            )
        } catch (e: Exception) {
            // The error is only logged. Whatever steps finished before the exception, including
            // the layer removal, remain in effect.
            Log.e("FeedDetailMap", "Error updating map layers", e)
        }
    }
}
