/*
 * Redraws the home map's overlays from scratch and then decides once how to move the camera. Each
 * call sets the map padding and removes every style layer and source whose id starts with "home-".
 * It then re-adds GeoJSON sources with line or circle layers for the planned route, the recorded
 * track, the points of interest and the current location, in that order, so each later layer draws
 * on top of the earlier ones. Three boolean states owned by the caller record whether a camera
 * move was already applied, so repeated calls do not keep refitting the view.
 */
package com.example.tripforfun

import android.graphics.Color
import androidx.compose.runtime.MutableState
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * All style work runs inside the getStyle callback. Any exception there ends the update without a
 * trace, and every later step, including the camera move, is skipped.
 */
internal fun updateHomeMapStyle(
    map: MapLibreMap,
    sidePaddingPx: Int,
    topPaddingPx: Int,
    bottomPaddingPx: Int,
    plannedRoutePoints: List<GeoPoint>,
    trackPoints: List<GeoPoint>,
    pois: List<PoiPoint>,
    currentLocation: GeoPoint?,
    shouldFollowLocation: Boolean,
    hasAppliedIdleCamera: MutableState<Boolean>,
    hasAppliedBoundsCamera: MutableState<Boolean>,
    autoCenterEnabled: MutableState<Boolean>
) {
    // The padding is set before any camera move, so fitted bounds and centered positions allow for
    // the insets. The left and right sides both use sidePaddingPx.
    map.setPadding(sidePaddingPx, topPaddingPx, sidePaddingPx, bottomPaddingPx)

    map.getStyle { style ->
        try {
            // Drop the layers and sources left over from the previous render.
            style.layers
                .mapNotNull { it.id }
                .filter { it.startsWith("home-") }
                .forEach { layerId ->
                    try {
                        // A failed removal is ignored for that one layer, so the sweep goes on to
                        // the remaining ids.
                        style.removeLayer(layerId)
                    } catch (_: Exception) {
                    }
                }

            // Sources are swept only after their layers, because a source that a layer still uses
            // cannot be removed.
            style.sources
                .mapNotNull { it.id }
                .filter { it.startsWith("home-") }
                .forEach { sourceId ->
                    try {
                        style.removeSource(sourceId)
                    } catch (_: Exception) {
                    }
                }

            // A line needs at least two points. With one point or none, no route source or layer
            // is added.
            if (plannedRoutePoints.size >= 2) {
                style.addSource(GeoJsonSource(HOME_PLANNED_ROUTE_SOURCE_ID, buildHomeLineGeoJson(plannedRoutePoints)))
                val plannedRouteLayer = LineLayer(HOME_PLANNED_ROUTE_LAYER_ID, HOME_PLANNED_ROUTE_SOURCE_ID).apply {
                    setProperties(
                        PropertyFactory.lineColor(Color.parseColor("#00A878")),
                        PropertyFactory.lineWidth(4f),
                        PropertyFactory.lineOpacity(0.74f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
                    )
                }
                style.addLayer(plannedRouteLayer)
            }

            // The track follows the same two-point rule. It is added after the route, so it draws
            // above it.
            if (trackPoints.size >= 2) {
                style.addSource(GeoJsonSource(HOME_TRACK_SOURCE_ID, buildHomeLineGeoJson(trackPoints)))
                val trackLayer = LineLayer(HOME_TRACK_LAYER_ID, HOME_TRACK_SOURCE_ID).apply {
                    setProperties(
                        PropertyFactory.lineColor(Color.parseColor("#146EF5")),
                        PropertyFactory.lineWidth(5f),
                        PropertyFactory.lineOpacity(0.9f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
                    )
                }
                style.addLayer(trackLayer)
            }

            // One source and one circle layer hold all points of interest. An empty list adds
            // neither.
            if (pois.isNotEmpty()) {
                style.addSource(GeoJsonSource(HOME_POI_SOURCE_ID, buildHomePoiGeoJson(pois)))
                val poiLayer = CircleLayer(HOME_POI_LAYER_ID, HOME_POI_SOURCE_ID).apply {
                    setProperties(
                        PropertyFactory.circleRadius(8f),
                        PropertyFactory.circleColor(Color.parseColor("#FF8A00")),
                        PropertyFactory.circleStrokeWidth(2f),
                        PropertyFactory.circleStrokeColor(Color.parseColor("#FFFFFF"))
                    )
                }
                style.addLayer(poiLayer)
            }

            // A null location adds no marker. This layer is added last, so it sits above the lines
            // and the points of interest.
            if (currentLocation != null) {
                val currentSource = GeoJsonSource(HOME_CURRENT_SOURCE_ID, buildHomePointGeoJson(currentLocation))
                style.addSource(currentSource)

                val currentLayer = CircleLayer(HOME_CURRENT_LAYER_ID, HOME_CURRENT_SOURCE_ID).apply {
                    setProperties(
                        PropertyFactory.circleRadius(9f),
                        PropertyFactory.circleColor(Color.parseColor("#00A6FB")),
                        PropertyFactory.circleStrokeWidth(3f),
                        PropertyFactory.circleStrokeColor(Color.parseColor("#FFFFFF"))
                    )
                }
                style.addLayer(currentLayer)
            }

            // Follow the user, otherwise fit the content once, otherwise center on the user once.
            when {
                // Following takes priority whenever a location exists. Both flags are set, so
                // neither one-time move below runs later, even after following is turned off.
                shouldFollowLocation && currentLocation != null -> {
                    hasAppliedIdleCamera.value = true
                    hasAppliedBoundsCamera.value = true;
                    // With auto-centering off, the flags are still set, and the camera stays where
                    // the user left it.
                    if (autoCenterEnabled.value) {
                        map.easeCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(currentLocation.lat, currentLocation.lon),
                                16.5
                            ),
                            1000
                        )
                    }
                }
                // Any content at all selects this branch, even when the bounds camera was already
                // applied. In that case nothing happens, and the idle-centering branch below is
                // not reached.
                plannedRoutePoints.isNotEmpty() || trackPoints.isNotEmpty() || pois.isNotEmpty() -> {
                    if (!hasAppliedBoundsCamera.value) {
                        fitHomeCameraToBounds(
                            map = map,
                            plannedRoutePoints = plannedRoutePoints,
                            trackPoints = trackPoints,
                            pois = pois,
                            currentLocation = currentLocation
                        )
                        // Setting the idle flag as well keeps a later call without content from
                        // recentering at zoom 13.
                        hasAppliedBoundsCamera.value = true
                        hasAppliedIdleCamera.value = true
                    }
                }
                // Example: there is no content, the location is known, following is off and the
                // idle flag is false. The camera eases to the location at zoom 13 over 1000 ms,
                // and the flag stops this from repeating.
                currentLocation != null && trackPoints.isEmpty() && !hasAppliedIdleCamera.value -> {
                    map.easeCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(currentLocation.lat, currentLocation.lon),
                            13.0
                        ),
                        1000
                    )
                    hasAppliedIdleCamera.value = true
                }
            }
        } catch (_: Exception) {
        }
    }
}

/**
 * Every id below starts with "home-", so the sweep at the top of updateHomeMapStyle removes them
 * on the next call.
 */
private const val HOME_TRACK_SOURCE_ID = "home-track-source"

private const val HOME_TRACK_LAYER_ID = "home-track-layer"

private const val HOME_PLANNED_ROUTE_SOURCE_ID = "home-planned-route-source"

private const val HOME_PLANNED_ROUTE_LAYER_ID = "home-planned-route-layer"

private const val HOME_POI_SOURCE_ID = "home-poi-source"

private const val HOME_POI_LAYER_ID = "home-poi-layer"

private const val HOME_CURRENT_SOURCE_ID = "home-current-source"

private const val HOME_CURRENT_LAYER_ID = "home-current-layer"
