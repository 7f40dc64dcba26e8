package com.example.tripforfun

import android.graphics.PointF
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.Locale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

// Home-screen map helpers: reading and writing the map's camera and interaction state,
// responding to taps on map points, fitting the camera to route and track bounds, and
// building GeoJSON strings for the map layers.

private fun readMapReady(mapReady: MutableState<Boolean>): Boolean {
    return mapReady.value
}

private fun writeMapReady(mapReady: MutableState<Boolean>, value: Boolean) {
    mapReady.value = value
}

private fun readMapRef(mapRef: MutableState<MapLibreMap?>): MapLibreMap? {
    return mapRef.value
}

private fun writeMapRef(mapRef: MutableState<MapLibreMap?>, map: MapLibreMap?) {
    mapRef.value = map
}

internal fun readHasAppliedIdleCamera(hasAppliedIdleCamera: MutableState<Boolean>): Boolean {
    return hasAppliedIdleCamera.value
}

internal fun writeHasAppliedIdleCamera(hasAppliedIdleCamera: MutableState<Boolean>, value: Boolean) {
    hasAppliedIdleCamera.value = value
}

private fun readCurrentOnPoiTap(currentOnPoiTap: State<((Int) -> Unit)?>): ((Int) -> Unit)? {
    return currentOnPoiTap.value
}

internal fun readHasAppliedBoundsCamera(hasAppliedBoundsCamera: MutableState<Boolean>): Boolean {
    return hasAppliedBoundsCamera.value
}

internal fun writeHasAppliedBoundsCamera(
    hasAppliedBoundsCamera: MutableState<Boolean>,
    value: Boolean,
) {
    hasAppliedBoundsCamera.value = value
}

internal fun readAutoCenterEnabled(autoCenterEnabled: MutableState<Boolean>): Boolean {
    return autoCenterEnabled.value
}

private fun writeAutoCenterEnabled(autoCenterEnabled: MutableState<Boolean>, value: Boolean) {
    autoCenterEnabled.value = value
}

private fun readLastUserMapInteractionAtMs(lastUserMapInteractionAtMs: MutableState<Long>): Long {
    return lastUserMapInteractionAtMs.value
}

private fun writeLastUserMapInteractionAtMs(
    lastUserMapInteractionAtMs: MutableState<Long>,
    value: Long,
) {
    lastUserMapInteractionAtMs.value = value
}

private fun centerOnCurrentLocation(
    mapRef: MutableState<MapLibreMap?>,
    hasAppliedIdleCamera: MutableState<Boolean>,
    hasAppliedBoundsCamera: MutableState<Boolean>,
    autoCenterEnabled: MutableState<Boolean>,
    currentLocation: GeoPoint?,
) {
    val map = readMapRef(mapRef) ?: return
    val location = currentLocation ?: return
    // Both camera-applied flags are set and auto-centering is turned back on before the 1000 ms
    // ease to zoom 16.5.
    writeHasAppliedIdleCamera(hasAppliedIdleCamera, true)
    writeHasAppliedBoundsCamera(hasAppliedBoundsCamera, true)
    writeAutoCenterEnabled(autoCenterEnabled, true)
    map.easeCamera(
        CameraUpdateFactory.newLatLngZoom(
            LatLng(location.lat, location.lon),
            16.5,
        ),
        1000,
    )
}

private fun readCurrentOnMapInteraction(currentOnMapInteraction: State<() -> Unit>): () -> Unit {
    return currentOnMapInteraction.value
}

private fun updateLastUserMapInteraction(
    shouldFollowLocation: Boolean,
    lastUserMapInteractionAtMs: MutableState<Long>,
    autoCenterEnabled: MutableState<Boolean>,
    hasActivePlannedRoute: Boolean,
) {
    writeLastUserMapInteractionAtMs(lastUserMapInteractionAtMs, System.currentTimeMillis())
    // Manual interaction turns following off only while following the location with no active
    // planned route.
    if (shouldFollowLocation && !hasActivePlannedRoute) {
        writeAutoCenterEnabled(autoCenterEnabled, false)
    }
}

private fun onMapPoiTap(
    map: MapLibreMap,
    currentOnPoiTap: State<((Int) -> Unit)?>,
    latLng: LatLng,
): Boolean {
    // Without a tap handler the tap is not consumed.
    val poiTap = readCurrentOnPoiTap(currentOnPoiTap) ?: return false
    val pixel = map.projection.toScreenLocation(latLng)
    val features = map.queryRenderedFeatures(
        PointF(pixel.x, pixel.y),
        "home-poi-layer",
    )
    // No POI under the tap returns false, leaving the tap unconsumed. Only the first returned
    // feature is used.
    if (features.isEmpty()) return false
    // The "index" property is 1-based; callers expect a 0-based position.
    val index = features.first().getNumberProperty("index")?.toInt()?.minus(1) ?: 0
    // A feature without an "index" property falls back to position 0.
    poiTap(index)
    return true
}

internal fun fitHomeCameraToBounds(
    map: MapLibreMap,
    plannedRoutePoints: List<GeoPoint>,
    trackPoints: List<GeoPoint>,
    pois: List<PoiPoint>,
    currentLocation: GeoPoint?,
) {
    // With nothing to include there are no bounds to fit, so the camera stays put.
    if (plannedRoutePoints.isEmpty() && trackPoints.isEmpty() && pois.isEmpty() && currentLocation == null) return
    val builder = LatLngBounds.Builder()
    plannedRoutePoints.forEach { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    trackPoints.forEach { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    pois.forEach { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    currentLocation?.let { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    // Any exception from building the bounds or moving the camera is swallowed, so a failed fit
    // leaves the camera where it is.
    try {
        val bounds = builder.build()
        // Identical corners mean every included point is the same, so the bounds have no size to
        // fit; a fixed zoom of 15.5 is used around that point instead.
        if (bounds.northEast == bounds.southWest) {
            map.easeCamera(
                CameraUpdateFactory.newLatLngZoom(
                    bounds.center,
                    15.5,
                ),
                1000,
            )
        } else {
            // 96 pixels of padding keep edge points away from the screen border.
            map.easeCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    96,
                ),
                1000,
            )
        }
    } catch (_: Exception) {
    }
}

internal fun buildHomeLineGeoJson(points: List<GeoPoint>): String {
    // GeoJSON orders coordinates as [longitude, latitude]. Locale.US keeps '.' as the decimal
    // mark, so locales that use ',' cannot break the JSON.
    val coordinates = points.joinToString(",") { point ->
        String.format(Locale.US, "[%.8f,%.8f]", point.lon, point.lat)
    }
    return """{"type":"Feature","geometry":{"type":"LineString","coordinates":[${coordinates}]},"properties":{}}"""
}

internal fun buildHomePoiGeoJson(pois: List<PoiPoint>): String {
    // Each POI's "index" is its list position plus one, which onMapPoiTap turns back into a
    // 0-based position.
    val features = pois.mapIndexed { index, poi ->
        val coordinates = String.format(Locale.US, "[%.8f,%.8f]", poi.lon, poi.lat)
        """{"type":"Feature","geometry":{"type":"Point","coordinates":$coordinates},"properties":{"index":${index + 1}}}"""
    }.joinToString(",")
    return """{"type":"FeatureCollection","features":[$features]}"""
}

internal fun buildHomePointGeoJson(point: GeoPoint): String {
    val coordinates = String.format(Locale.US, "[%.8f,%.8f]", point.lon, point.lat)
    return """{"type":"Feature","geometry":{"type":"Point","coordinates":$coordinates},"properties":{}}"""
}
