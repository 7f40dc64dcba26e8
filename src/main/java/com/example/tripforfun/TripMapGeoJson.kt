package com.example.tripforfun

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

/** The track as one GeoJSON LineString feature (positions are [lon, lat]); points with bad coordinates are left out. */
internal fun buildLineStringGeoJson(points: List<GeoPoint>): String = featureCollection(
    listOf(buildJsonObject {
        put("type", "Feature")
        putJsonObject("geometry") {
            put("type", "LineString")
            putJsonArray("coordinates") {
                points.filter { it.hasValidCoordinates() }.forEach { addJsonArray { add(it.lon); add(it.lat) } }
            }
        }
        putJsonObject("properties") {}
    }),
)

/** One Point feature per POI, numbered from one in their order (the map's labels read "index"). */
internal fun buildPointsGeoJson(pois: List<PoiPoint>): String = featureCollection(
    pois.filter { it.hasValidCoordinates() }.map { poi ->
        buildJsonObject {
            put("type", "Feature")
            putJsonObject("geometry") {
                put("type", "Point")
                put("coordinates", buildJsonArray { add(poi.lon); add(poi.lat) })
            }
            putJsonObject("properties") {
                put("index", poi.orderIndex + 1)
                put("note", poi.note)
                poi.title?.let { put("title", it) }
            }
        }
    },
)

private fun featureCollection(features: List<JsonObject>): String = buildJsonObject {
    put("type", "FeatureCollection")
    put("features", kotlinx.serialization.json.JsonArray(features))
}.toString()

/** Fits the camera to the track and the POIs; a single place gets a fixed street-level zoom. */
internal fun fitCameraToBounds(map: MapLibreMap, trackPoints: List<GeoPoint>, pois: List<PoiPoint>) {
    val places = trackPoints.filter { it.hasValidCoordinates() }.map { LatLng(it.lat, it.lon) } +
        pois.filter { it.hasValidCoordinates() }.map { LatLng(it.lat, it.lon) }
    if (places.isEmpty()) return
    if (places.distinct().size == 1) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(places.first(), 15.0))
        return
    }
    val bounds = LatLngBounds.Builder().apply { places.forEach { include(it) } }.build()
    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
}
