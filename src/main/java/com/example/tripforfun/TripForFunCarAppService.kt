/*
 * Car App Library entry point, plus the geometry and formatting helpers behind the car map. The
 * service checks which hosts may bind and opens a new session for each request. The top-level
 * functions project coordinates with Web Mercator into world pixels at a zoom level. They pick a
 * viewport that either follows the current location at a fixed zoom or fits the whole route. They
 * rotate offsets between world and screen by the map bearing, and they derive the route heading,
 * cache keys, POI labels and visibility tests.
 */
package com.example.tripforfun

import android.content.pm.ApplicationInfo
import android.graphics.RectF
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

class TripForFunCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host; release builds use the allowlist.
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(this)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    /**
     * Each call returns a new TripForFunCarSession.
     */
    override fun onCreateSession(): Session = TripForFunCarSession()
}

/**
 * Lowest zoom the route fit tries. When even this zoom is too close, the fit falls back to it
 * anyway.
 */
private const val CAR_MAP_MIN_ZOOM = 4

/**
 * Starting zoom when fitting the whole route without a current location.
 */
private const val CAR_MAP_OVERVIEW_MAX_ZOOM = 14

private const val CAR_MAP_MANUAL_MAX_ZOOM = 17

private const val CAR_MAP_IDLE_ZOOM = 12

/**
 * Fixed zoom used when the viewport centers on the current location.
 */
private const val CAR_MAP_FOLLOW_ZOOM = 17

/**
 * The route bounds must fit within 82% of the area width and 72% of its height, which leaves a
 * margin around the route.
 */
private const val CAR_MAP_FIT_WIDTH_FRACTION = 0.82

private const val CAR_MAP_FIT_HEIGHT_FRACTION = 0.72

/**
 * Web Mercator latitude limit. Both the projection and its inverse clamp to it, which keeps the
 * log term finite.
 */
private const val MERCATOR_MAX_LAT = 85.05112878

private const val MERCATOR_MIN_LAT = -MERCATOR_MAX_LAT

private const val CAR_LOCATION_UPDATE_INTERVAL_MS = 1_000L

private const val CAR_LOCATION_MIN_UPDATE_INTERVAL_MS = 500L

private const val INFO_BUBBLE_AUTO_HIDE_MS = 6_000L

private const val CAR_MAP_FRAME_INTERVAL_MS = 33L

private const val CAR_MAP_ROTATE_GESTURE_MIN_RADIUS_PX = 84.0

private const val CAR_MAP_ROTATE_GESTURE_MAX_GAP_MS = 450L

private const val CAR_MAP_ROTATE_GESTURE_MIN_DEGREES = 2.5

private const val CAR_MAP_ROTATE_GESTURE_MAX_DEGREES = 35.0

private const val CAR_MAP_OVERLAY_AUTO_HIDE_MS = 10_000L

private const val POI_TAP_RADIUS_PX = 42.0

private const val SELECTED_POI_AUTO_HIDE_MS = 10_000L

private const val MAX_CAR_POI_MARKERS = 32

private const val BROWSE_AUTO_RESUME_MS = 12_000L

private const val SCALE_ZOOM_IN_THRESHOLD = 1.28f

private const val SCALE_ZOOM_OUT_THRESHOLD = 0.78f

private const val CAR_MAP_CONTROL_EDGE_MARGIN = 34.0f

/**
 * World size at zoom z is 256 * 2^z pixels, for example 4096 px at zoom 4.
 */
private const val CAR_TILE_SIZE_PX = 256.0

/**
 * Returns null when the area is under 2 px in either dimension or the route has no valid points.
 * With a valid current location, the viewport centers on that location at zoom 17 and ignores the
 * route's extent. Otherwise it fits all valid route points, starting at zoom 14.
 */
internal fun buildCarMapViewport(
    routePoints: List<GeoPoint>,
    currentLocation: GeoPoint?,
    area: RectF,
    bearingDegrees: Double
): CarMapViewport? {
    if (area.width() < 2f || area.height() < 2f) return null
    val validRoutePoints = routePoints.filter(GeoPoint::hasValidCoordinates)
    if (validRoutePoints.isEmpty()) return null

    val focusPoint = currentLocation?.takeIf(GeoPoint::hasValidCoordinates)
    return if (focusPoint != null) {
        val currentZoom = CAR_MAP_FOLLOW_ZOOM
        val currentWorld = focusPoint.toWorldPixel(currentZoom)
        CarMapViewport(
            zoom = currentZoom,
            centerX = currentWorld.x,
            centerY = currentWorld.y,
            area = area,
            bearingDegrees = bearingDegrees
        )
    } else {
        fitCarMapViewport(
            points = validRoutePoints,
            area = area,
            maxZoom = CAR_MAP_OVERVIEW_MAX_ZOOM,
            bearingDegrees = bearingDegrees
        )
    }
}

/**
 * Returns the highest zoom from maxZoom down at which the bounds fit. Example: area 800x480 allows
 * 656x345.6 px. A route 0.1 degree wide spans about 1165 px at zoom 14, so that zoom fails. At
 * zoom 13 it spans about 582 px and fits, provided its height also fits.
 */
private fun fitCarMapViewport(
    points: List<GeoPoint>,
    area: RectF,
    maxZoom: Int,
    bearingDegrees: Double
): CarMapViewport? {
    val validPoints = points.filter(GeoPoint::hasValidCoordinates)
    if (validPoints.isEmpty()) return null

    // Pick the highest zoom at which the route bounds fit inside the visible fraction of the area.
    for (zoom in maxZoom downTo CAR_MAP_MIN_ZOOM) {
        val projected = validPoints.map { it.toWorldPixel(zoom) }
        val minX = projected.minOf { it.x }
        val maxX = projected.maxOf { it.x }
        val minY = projected.minOf { it.y }
        val maxY = projected.maxOf { it.y }
        // Extents are at least 0.18 tile (46.08 px). This stops a single point or a tiny route
        // from counting as zero size. Such a route fits at maxZoom whenever 82% of the width is at
        // least 46.08 px.
        val projectedWidth = (maxX - minX).coerceAtLeast(CAR_TILE_SIZE_PX * 0.18)
        val projectedHeight = (maxY - minY).coerceAtLeast(CAR_TILE_SIZE_PX * 0.18)
        if (
            projectedWidth <= area.width() * CAR_MAP_FIT_WIDTH_FRACTION &&
            projectedHeight <= area.height() * CAR_MAP_FIT_HEIGHT_FRACTION
        ) {
            return CarMapViewport(
                zoom = zoom,
                centerX = (minX + maxX) / 2.0,
                centerY = (minY + maxY) / 2.0,
                area = area,
                bearingDegrees = bearingDegrees
            )
        }
    }

    // When nothing fits even at zoom 4, the viewport is still centered on the route bounds at zoom
    // 4, and parts of the route fall outside the area.
    val farthest = validPoints.map { it.toWorldPixel(CAR_MAP_MIN_ZOOM) }
    return CarMapViewport(
        zoom = CAR_MAP_MIN_ZOOM,
        centerX = (farthest.minOf { it.x } + farthest.maxOf { it.x }) / 2.0,
        centerY = (farthest.minOf { it.y } + farthest.maxOf { it.y }) / 2.0,
        area = area,
        bearingDegrees = bearingDegrees
    )
}

/**
 * Linear scan using MapProcessing.haversineDistance. The strict comparison keeps the earlier index
 * on ties, and an empty list returns null.
 */
private fun List<GeoPoint>.nearestRouteIndex(point: GeoPoint): Int? {
    var bestIndex: Int? = null
    var bestDistance = Double.MAX_VALUE
    forEachIndexed { index, routePoint ->
        val distance = MapProcessing.haversineDistance(
            routePoint.lat,
            routePoint.lon,
            point.lat,
            point.lon
        )
        if (distance < bestDistance) {
            bestDistance = distance
            bestIndex = index
        }
    }
    return bestIndex
}

// Web Mercator projection into world pixel coordinates at the given zoom level.
internal fun GeoPoint.toWorldPixel(zoom: Int): WorldPoint {
    // Latitude is clamped before the log term. x grows east from lon -180, and y grows south from
    // the top edge. For example, (0, 0) at zoom 0 maps to (128, 128).
    val scale = (1 shl zoom).toDouble() * CAR_TILE_SIZE_PX
    val clampedLat = lat.coerceIn(MERCATOR_MIN_LAT, MERCATOR_MAX_LAT)
    val sinLat = sin(clampedLat * PI / 180.0)
    val x = ((lon + 180.0) / 360.0) * scale
    val y = (0.5 - ln((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * PI)) * scale
    return WorldPoint(x, y)
}

/**
 * Inverse of toWorldPixel, with latitude recovered through atan(sinh). Latitude is clamped and
 * longitude wrapped, so pixels outside the world square still give a coordinate. For example, zoom
 * 0 at (128, 128) returns (0, 0).
 */
internal fun worldPixelToGeo(zoom: Int, x: Double, y: Double): GeoPoint {
    val scale = (1 shl zoom).toDouble() * CAR_TILE_SIZE_PX
    val lon = (x / scale) * 360.0 - 180.0
    val n = PI - (2.0 * PI * y / scale)
    val lat = atan(sinh(n)) * (180.0 / PI)
    return GeoPoint(lat.coerceIn(MERCATOR_MIN_LAT, MERCATOR_MAX_LAT), normalizeLongitude(lon))
}

/**
 * Rotates a world-pixel offset by minus the bearing, so the heading points up on screen. For
 * example, at bearing 90 the world offset (10, 0) becomes screen (0, -10), which is straight up.
 */
internal fun rotateWorldDeltaToScreen(dx: Double, dy: Double, bearingDegrees: Double): WorldPoint {
    val angle = -bearingDegrees * PI / 180.0
    return WorldPoint(
        x = dx * cos(angle) - dy * sin(angle),
        y = dx * sin(angle) + dy * cos(angle)
    )
}

/**
 * Opposite rotation to rotateWorldDeltaToScreen, for Float screen offsets. For example, at bearing
 * 90 screen (0, -10) turns back into world (10, 0).
 */
internal fun rotateScreenDeltaToWorld(dx: Float, dy: Float, bearingDegrees: Double): WorldPoint {
    val angle = bearingDegrees * PI / 180.0
    return WorldPoint(
        x = dx * cos(angle) - dy * sin(angle),
        y = dx * sin(angle) + dy * cos(angle)
    )
}

/**
 * Returns null with fewer than two valid points. The start is the point nearest the current
 * location, or the first point when there is no valid location. It is clamped so that at least one
 * point follows it. The bearing is measured to the point four ahead, capped at the last point. For
 * example, with 6 points and nearest index 5, the start becomes 4 and the end 5.
 */
internal fun routeBearingNearCurrent(
    routePoints: List<GeoPoint>,
    currentLocation: GeoPoint?
): Double? {
    val validRoutePoints = routePoints.filter(GeoPoint::hasValidCoordinates)
    if (validRoutePoints.size < 2) return null

    val startIndex = currentLocation
        ?.takeIf(GeoPoint::hasValidCoordinates)
        ?.let { validRoutePoints.nearestRouteIndex(it) }
        ?: 0
    val safeStart = startIndex.coerceIn(0, validRoutePoints.lastIndex - 1)
    val safeEnd = (safeStart + 4).coerceAtMost(validRoutePoints.lastIndex)
    return bearingBetween(validRoutePoints[safeStart], validRoutePoints[safeEnd])
        ?: bearingBetween(validRoutePoints[safeStart], validRoutePoints[(safeStart + 1).coerceAtMost(validRoutePoints.lastIndex)])
}

/**
 * Initial great-circle bearing in degrees, clockwise from north. Adding 360 before the modulo
 * keeps the result in [0, 360). Identical points give 0, and an invalid point gives null.
 */
private fun bearingBetween(from: GeoPoint, to: GeoPoint): Double? {
    if (!from.hasValidCoordinates() || !to.hasValidCoordinates()) return null
    val lat1 = from.lat * PI / 180.0
    val lat2 = to.lat * PI / 180.0
    val deltaLon = (to.lon - from.lon) * PI / 180.0
    val y = sin(deltaLon) * cos(lat2)
    val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLon)
    return (atan2(y, x) * 180.0 / PI + 360.0) % 360.0
}

/**
 * Wraps by whole turns into [-180, 180], for example 190 becomes -170.
 */
private fun normalizeLongitude(lon: Double): Double {
    var value = lon
    while (value < -180.0) value += 360.0
    while (value > 180.0) value -= 360.0
    return value
}

/**
 * Kotlin's % keeps the dividend's sign, so negative results are shifted up. For example, -30 gives
 * 330 and 725 gives 5.
 */
internal fun normalizeBearingDegrees(bearing: Double): Double {
    var normalized = bearing % 360.0
    if (normalized < 0.0) normalized += 360.0
    return normalized
}

// Maps an angle difference into the range [-180, 180].
internal fun normalizeAngleDeltaDegrees(delta: Double): Double {
    // For example, 350 becomes -10 and -270 becomes 90.
    var normalized = delta % 360.0
    if (normalized > 180.0) normalized -= 360.0
    if (normalized < -180.0) normalized += 360.0
    return normalized
}

/**
 * Key from the title, active stage, point count and the first and last points rounded to 1e-5
 * degree, joined with ':'. Snapshots that match on these fields share a key even when interior
 * points differ. An empty route leaves the coordinate fields empty.
 */
internal fun ActiveRouteExecutionMapSnapshot.carRouteKey(): String {
    val firstPoint = plannedRoutePoints.firstOrNull()
    val lastPoint = plannedRoutePoints.lastOrNull()
    return listOf(
        title,
        activeStageIndex.toString(),
        plannedRoutePoints.size.toString(),
        firstPoint?.lat?.stableCoordinateKey().orEmpty(),
        firstPoint?.lon?.stableCoordinateKey().orEmpty(),
        lastPoint?.lat?.stableCoordinateKey().orEmpty(),
        lastPoint?.lon?.stableCoordinateKey().orEmpty()
    ).joinToString(":")
}

/**
 * Returns null for an invalid location. The title falls back from name to the name:lt tag, then
 * the name tag, then the type with underscores as spaces, then "POI", skipping blank values at
 * each step. The subtitle prefers distance to the route, then plain distance, then category. A
 * detour suffix is added only for positive minutes. For example, 1500 m from the route with a 4
 * min detour gives "nuo kelio 2 km | +4 min".
 */
internal fun OSMPOIDto.toCarMapPoi(): CarMapPoi? {
    if (!location.hasValidCoordinates()) return null
    val safeName = name?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: tags["name:lt"]?.trim()?.takeIf { it.isNotBlank() }
        ?: tags["name"]?.trim()?.takeIf { it.isNotBlank() }
        ?: type.replace('_', ' ').trim().takeIf { it.isNotBlank() }
        ?: "POI"
    val distanceLabel = when {
        distanceToRouteMeters != null -> "nuo kelio ${formatCarDistance(distanceToRouteMeters)}"
        distanceMeters != null -> formatCarDistance(distanceMeters)
        category.isNotBlank() -> category
        else -> "POI"
    }
    val detourLabel = detourMinutes?.takeIf { it > 0 }?.let { " | +$it min" }.orEmpty()
    return CarMapPoi(
        id = id.takeIf { it.isNotBlank() }
            ?: "${osmType}:${osmId}:${location.lat}:${location.lon}",
        title = safeName,
        subtitle = "$distanceLabel$detourLabel",
        point = location
    )
}

/**
 * Non-finite coordinates count as outside, and points on the edges count as inside.
 */
internal fun ScreenPoint.isInside(area: RectF): Boolean {
    return x.isFinite() &&
        y.isFinite() &&
        x in area.left..area.right &&
        y in area.top..area.bottom
}

/**
 * Bounding-box overlap test, so a diagonal segment that passes beside a corner can still return
 * true. Any non-finite endpoint returns false.
 */
internal fun segmentMightBeVisible(from: ScreenPoint, to: ScreenPoint, area: RectF): Boolean {
    if (!from.x.isFinite() || !from.y.isFinite() || !to.x.isFinite() || !to.y.isFinite()) return false
    return maxOf(from.x, to.x) >= area.left &&
        minOf(from.x, to.x) <= area.right &&
        maxOf(from.y, to.y) >= area.top &&
        minOf(from.y, to.y) <= area.bottom
}

/**
 * Returns a new rectangle shrunk by dx on the left and right and dy on the top and bottom. The
 * receiver is unchanged, and large insets can leave left greater than right.
 */
internal fun RectF.insetCopy(dx: Float, dy: Float): RectF {
    return RectF(left + dx, top + dy, right - dx, bottom - dy)
}

internal fun RectF.expandedCopy(padding: Float): RectF {
    return RectF(left - padding, top - padding, right + padding, bottom + padding)
}

/**
 * Fixed-point key in 1e-5 degree steps, for example 54.687157 becomes 5468716. roundToInt throws
 * on NaN.
 */
private fun Double.stableCoordinateKey(): String {
    return (this * 100_000.0).roundToInt().toString()
}

/**
 * Buckets the location into 0.05 degree cells so nearby positions share a key. For example, lat
 * 54.68 gives round(1093.6) = 1094.
 */
internal fun GeoPoint.nearbyPoiSearchKey(): String {
    return listOf("nearby", (lat * 20.0).roundToInt().toString(), (lon * 20.0).roundToInt().toString()).joinToString(":")
}

/**
 * Distances of 1000 m and more round to whole kilometres, for example 1499 gives 1 km and 1500
 * gives 2 km. Shorter distances round to metres, so 999.6 gives "1000 m".
 */
internal fun formatCarDistance(distanceMeters: Double): String {
    return if (distanceMeters >= 1_000.0) {
        "${(distanceMeters / 1_000.0).roundToInt()} km"
    } else {
        "${distanceMeters.roundToInt()} m"
    }
}
