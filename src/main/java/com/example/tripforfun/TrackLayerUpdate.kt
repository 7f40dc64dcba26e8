/*
 * Redraws a trip's track and numbered POI markers on a MapLibre map once its style is loaded. It
 * first deletes every layer and source whose id starts with "track-" or "poi-", which also removes
 * the highlight drawn by SelectedPoiLayerUpdate. A NONE trip type gets a single fixed-colour line.
 * Other types go through MapProcessing.generateGradientSegments, and the segments are merged into
 * same-colour runs, each with its own source and line layer. Finally it fits the camera to the
 * track and POIs and hands the selected-POI and callback State holders to
 * updateSelectedPoiScreenPosition. Any exception in this sequence is logged and stops the rest.
 */
package com.example.tripforfun

import android.graphics.Color
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/** Builds the effect that redraws the track + POI layers, fits the camera and reports the selected POI position. */
internal class TrackLayerUpdate(
    private val map: MapLibreMap,
    private val trackPoints: List<GeoPoint>,
    private val tripType: TripType,
    private val pois: List<PoiPoint>,
    private val currentSelectedPoi: State<PoiPoint?>,
    private val currentOnPoiScreenPositionChange: State<(Offset?) -> Unit>,
    private val mapRef: MutableState<MapLibreMap?>,
) {
    fun update() {
        map.getStyle { style ->
            try {
                // Rotation is switched back on each time the layers are redrawn.
                map.uiSettings.isRotateGesturesEnabled = true
                // Remove existing track and POI layers, then their sources.
                val layerIds = style.layers.mapNotNull { it.id }
                // Layers go first because a source still referenced by a layer cannot be removed;
                // each failed removal is ignored so the sweep continues.
                layerIds
                    .filter { it.startsWith("track-") || it.startsWith("poi-") }
                    .forEach { layerId ->
                        try {
                            style.removeLayer(layerId)
                        } catch (exception: Exception) {
                        }
                    }
                // The prefixes also match ids like track-g0-source created below, so every run
                // from the previous update is cleared.
                val sourceIds = style.sources.mapNotNull { it.id }
                sourceIds
                    .filter { it.startsWith("track-") || it.startsWith("poi-") }
                    .forEach { sourceId ->
                        try {
                            style.removeSource(sourceId)
                        } catch (exception: Exception) {
                        }
                    }

                if (trackPoints.isNotEmpty()) {
                    if (tripType == TripType.NONE) {
                        val trackSource = GeoJsonSource("track-source", buildHomeLineGeoJson(trackPoints))
                        style.addSource(trackSource)

                        val trackLayer =
                            LineLayer("track-layer", "track-source").apply {
                                setProperties(
                                    PropertyFactory.lineColor(Color.parseColor("#E91E63")),
                                    PropertyFactory.lineWidth(4.0f),
                                    PropertyFactory.lineOpacity(0.85f),
                                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                                )
                            }
                        style.addLayer(trackLayer)
                    } else {
                        val segments = MapProcessing.generateGradientSegments(trackPoints, tripType)
                        // Merge consecutive segments of the same color into one line per run.
                        val runs = mutableListOf<ColorRun>()
                        // For segments A→B red, B→C red and C→D blue, this yields the runs [A,B,C]
                        // red and [C,D] blue. A new run starts at its segment's from point, so
                        // neighbouring runs share a vertex and the line has no gap.
                        for (segment in segments) {
                            val last = runs.lastOrNull()
                            if (last != null && last.color == segment.color) {
                                last.points.add(segment.to)
                                continue
                            }
                            runs.add(ColorRun(segment.color, mutableListOf(segment.from, segment.to)))
                        }
                        runs.forEachIndexed { index, run ->
                            if (run.points.size >= 2) {
                                // Ids carry the run index, so each run has its own source and
                                // layer, and the track- prefix lets the next sweep find them.
                                val sourceId = "track-g$index-source"
                                val layerId = "track-g$index-layer"
                                style.addSource(GeoJsonSource(sourceId, buildHomeLineGeoJson(run.points)))

                                val runLayer =
                                    LineLayer(layerId, sourceId).apply {
                                        // Color.parseColor throws on a string it cannot parse; the
                                        // outer catch then logs the error and skips the remaining
                                        // drawing.
                                        setProperties(
                                            PropertyFactory.lineColor(Color.parseColor(run.color)),
                                            PropertyFactory.lineWidth(4.0f),
                                            PropertyFactory.lineOpacity(0.9f),
                                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                                        )
                                    }
                                style.addLayer(runLayer)
                            }
                        }
                    }
                }

                if (pois.isNotEmpty()) {
                    val poisGeoJson = buildHomePoiGeoJson(pois)
                    val poisSource = GeoJsonSource("poi-source")
                    poisSource.setGeoJson(poisGeoJson)
                    style.addSource(poisSource)

                    val poiCircleLayer =
                        CircleLayer("poi-circle-layer", "poi-source").apply {
                            setProperties(
                                PropertyFactory.circleRadius(16.0f),
                                PropertyFactory.circleColor(Color.parseColor("#FF9800")),
                                PropertyFactory.circleStrokeWidth(2.5f),
                                PropertyFactory.circleStrokeColor(Color.parseColor("#FFFFFF")),
                                PropertyFactory.circleOpacity(1.0f),
                            )
                        }
                    // The circle layer is added before the text layer, so the numbers draw on top
                    // of the markers.
                    style.addLayer(poiCircleLayer)

                    // The label text comes from each feature's index property, and overlap and
                    // placement checks are off so every number shows even when markers crowd
                    // together.
                    val poiTextLayer =
                        SymbolLayer("poi-text-layer", "poi-source").apply {
                            setProperties(
                                PropertyFactory.textField("{index}"),
                                PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                                PropertyFactory.textSize(12.0f),
                                PropertyFactory.textColor(Color.parseColor("#FFFFFF")),
                                PropertyFactory.textAnchor(Property.TEXT_ANCHOR_CENTER),
                                PropertyFactory.textAllowOverlap(true),
                                PropertyFactory.textIgnorePlacement(true),
                            )
                        }
                    style.addLayer(poiTextLayer)
                }

                // No planned route or current location is passed, so the fit covers only the track
                // and the POIs.
                fitHomeCameraToBounds(map = map, plannedRoutePoints = emptyList(), trackPoints = trackPoints, pois = pois, currentLocation = null)
                // Called after the camera fit; it receives the State holders rather than their
                // current values.
                updateSelectedPoiScreenPosition(
                    currentSelectedPoi,
                    currentOnPoiScreenPositionChange,
                    mapRef,
                )
            } catch (exception: Exception) {
                // Any failure above ends the update early, which can leave old layers removed and
                // new ones not yet added.
                Log.e("TripMapView", "Error updating map layers", exception)
            }
        }
    }
}
