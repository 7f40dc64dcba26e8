/*
 * Converts lists of GeoPoint into compact route DTOs and back: a polyline6-encoded 2D shape, a
 * bundle holding an exact shape plus an optional downsampled preview, and an activity record of
 * per-segment speeds. Every producer first passes the points through validRoutePoints, which drops
 * out-of-range coordinates, rounds to six decimals and removes adjacent duplicates. As a result,
 * pointCount, preview sampling and activity indexes all refer to the same cleaned sequence that
 * the polyline encodes. Decoders return empty lists instead of throwing when the encoding,
 * precision or payload does not match. The isValid and validOrNull functions check that a received
 * DTO is internally consistent before it is used.
 */
package com.example.tripforfun

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Encoding and decoding always use the fixed 1,000,000 factor, and the decoders and validators
 * reject shapes that record any other precision.
 */
const val ROUTE_POLYLINE_PRECISION = 6
const val ROUTE_ACTIVITY_VERSION = 1
const val ROUTE_ACTIVITY_SOURCE_RECORDED = "recorded"
const val ROUTE_ACTIVITY_REF_EXACT_2D = "exact2D"
const val ROUTE_ACTIVITY_TARGET_SEGMENT_METERS = 50.0
const val ROUTE_PREVIEW_POINT_LIMIT = 80
/**
 * Each speed segment is an int list of at least this size; the three index constants below are
 * positions inside it, matching the list built by routeActivitySpeedSegment.
 */
const val ROUTE_ACTIVITY_SPEED_SEGMENT_SIZE = 3
const val ROUTE_ACTIVITY_SPEED_FROM_IDX = 0
const val ROUTE_ACTIVITY_SPEED_TO_IDX = 1
const val ROUTE_ACTIVITY_SPEED_DECI_KMH = 2

private const val ROUTE_POLYLINE_FACTOR = 1_000_000.0

/**
 * pointCount is the number of points left after cleaning, which matches the number of points the
 * polyline encodes.
 */
fun List<GeoPoint>.toRouteShape2DDto(
    kind: RouteGeometryKind,
    simplified: Boolean,
    precision: Int = ROUTE_POLYLINE_PRECISION
): RouteShape2DDto {
    val routePoints = validRoutePoints()
    val polyline = encodePolyline6(routePoints)
    return RouteShape2DDto(
        kind = kind,
        precision = precision,
        pointCount = routePoints.size,
        simplified = simplified,
        polyline = polyline
    )
}

fun List<GeoPoint>.toRouteGeometryBundleDto(
    previewMaxPoints: Int = ROUTE_PREVIEW_POINT_LIMIT,
    scenicSummary: ScenicRouteSummaryDto? = null,
    scenicSegments: List<ScenicSegmentAnnotationDto> = emptyList()
): RouteGeometryBundleDto? {
    val routePoints = validRoutePoints()
    // Returns null when fewer than two valid, non-repeating points remain, for example a list of
    // one point recorded twice.
    if (routePoints.size < 2) return null

    val exact = routePoints.toRouteShape2DDto(
        kind = RouteGeometryKind.EXACT,
        simplified = false
    )
    // With the default limit of 80, a route of 50 cleaned points samples to the same 50, so the
    // takeIf yields no preview; readers fall back to exact points through previewRoutePoints.
    val previewPoints = routePoints.sampleRoutePoints(previewMaxPoints)
    val preview = previewPoints
        .takeIf { it.size >= 2 && it.size < routePoints.size }
        ?.toRouteShape2DDto(
            kind = RouteGeometryKind.PREVIEW,
            simplified = true
        )

    return RouteGeometryBundleDto(
        exact2D = exact,
        preview2D = preview,
        scenicSummary = scenicSummary,
        scenicSegments = scenicSegments
    )
}

/**
 * Splits the cleaned route into consecutive segments of roughly targetSegmentMeters and records
 * each one's average speed; the indexes refer to the same cleaned points as exact2D.
 */
fun List<GeoPoint>.toRouteActivityDto(
    targetSegmentMeters: Double = ROUTE_ACTIVITY_TARGET_SEGMENT_METERS
): RouteActivityDto? {
    val routePoints = validRoutePoints()
    if (routePoints.size < 2) return null

    val segments = mutableListOf<List<Int>>()
    var startIndex = 0
    var accumulatedDistance = 0.0
    var accumulatedDurationMs = 0L

    // The next segment starts at endIndex, so adjacent segments share their boundary point.
    fun closeSegment(endIndex: Int) {
        segments += routeActivitySpeedSegment(
            fromIdx = startIndex,
            toIdx = endIndex,
            distanceMeters = accumulatedDistance,
            durationMs = accumulatedDurationMs
        )
        startIndex = endIndex
        accumulatedDistance = 0.0
        accumulatedDurationMs = 0L
    }

    for (index in 1 until routePoints.size) {
        val previous = routePoints[index - 1]
        val current = routePoints[index]
        val durationMs = current.timestamp - previous.timestamp

        // A non-positive previous timestamp, or time that does not move forward, marks a gap.
        // Distance accumulated so far is emitted up to the point before the gap, and counting
        // restarts at the current point, so no speed spans the gap. For timestamps 1000, 2000,
        // 2000, index 2 closes segment [0, 1] and restarts at 2.
        if (previous.timestamp <= 0L || durationMs <= 0L) {
            if (accumulatedDurationMs > 0L && startIndex < index - 1) {
                closeSegment(index - 1)
            }
            startIndex = index
            accumulatedDistance = 0.0
            accumulatedDurationMs = 0L
            continue
        }

        accumulatedDistance += MapProcessing.haversineDistance(
            previous.lat,
            previous.lon,
            current.lat,
            current.lon
        )
        accumulatedDurationMs += durationMs

        // With points 20 m apart, the segment closes after the third step (60 m ≥ 50); the final
        // segment closes at the last point even if it is shorter.
        if (accumulatedDistance >= targetSegmentMeters || index == routePoints.lastIndex) {
            closeSegment(index)
        }
    }

    // Only pc and sp are set here; the other fields come from the DTO defaults and must pass the
    // same validation, otherwise the result is null, as it also is when every step was a gap.
    return RouteActivityDto(
        pc = routePoints.size,
        sp = segments
    ).takeIf { activity ->
        activity.isValidRouteActivityForPointCount(routePoints.size) && activity.sp.isNotEmpty()
    }
}

/**
 * Ignores kind and simplified; a malformed payload yields an empty list rather than an exception.
 */
fun RouteShape2DDto.decodeRouteShapePoints(): List<GeoPoint> {
    if (encoding != RouteGeometryEncoding.POLYLINE6) return emptyList()
    if (precision != ROUTE_POLYLINE_PRECISION) return emptyList()
    return decodePolyline6OrEmpty(polyline)
}

/**
 * Adds a blank-payload check and optional kind and simplified filters, so a caller can ask for,
 * say, only a preview shape and get nothing otherwise.
 */
fun RouteShape2DDto.decodeRenderableRouteShapePoints(
    expectedKind: RouteGeometryKind? = null,
    expectedSimplified: Boolean? = null
): List<GeoPoint> {
    if (encoding != RouteGeometryEncoding.POLYLINE6) return emptyList()
    if (precision != ROUTE_POLYLINE_PRECISION) return emptyList()
    if (polyline.isBlank()) return emptyList()
    if (expectedKind != null && kind != expectedKind) return emptyList()
    if (expectedSimplified != null && simplified != expectedSimplified) return emptyList()
    return decodePolyline6OrEmpty(polyline)
}

fun RouteGeometryBundleDto.exactRoutePoints(): List<GeoPoint> =
    exact2D.decodeRouteShapePoints()

/**
 * A missing, malformed or empty preview falls back to the exact points.
 */
fun RouteGeometryBundleDto.previewRoutePoints(): List<GeoPoint> =
    preview2D?.decodeRouteShapePoints().orEmpty().ifEmpty { exactRoutePoints() }

fun RouteShape2DDto.isValidRouteShape2D(): Boolean {
    if (encoding != RouteGeometryEncoding.POLYLINE6) return false
    if (precision != ROUTE_POLYLINE_PRECISION) return false
    if (pointCount <= 0 || polyline.isBlank()) return false

    // Decoding the whole payload is what proves pointCount: a truncated string decodes to empty,
    // and trailing extra values change the count, so both fail.
    val decodedPoints = decodeRouteShapePoints()
    if (decodedPoints.size != pointCount) return false

    return when (kind) {
        RouteGeometryKind.EXACT -> !simplified
        RouteGeometryKind.PREVIEW -> simplified
    }
}

fun RouteShape2DDto.validOrNull(): RouteShape2DDto? =
    takeIf { it.isValidRouteShape2D() }

fun RouteGeometryBundleDto.isValidRouteGeometryBundle(): Boolean {
    if (exact2D.kind != RouteGeometryKind.EXACT || exact2D.simplified) return false
    if (!exact2D.isValidRouteShape2D()) return false
    // The preview is optional, but when it is present it must be a valid PREVIEW shape.
    if (preview2D?.let { it.kind != RouteGeometryKind.PREVIEW || !it.isValidRouteShape2D() } == true) {
        return false
    }
    // elevation3D is optional; when it is present its count must match the exact shape point for
    // point.
    if (elevation3D?.pointCount?.let { it != exact2D.pointCount } == true) return false
    // Scenic ranges are inclusive and may cover a single point (from == to), but they must lie
    // within the exact points.
    return scenicSegments.all { segment ->
        segment.fromPointIndex >= 0 &&
            segment.toPointIndex >= segment.fromPointIndex &&
            segment.toPointIndex < exact2D.pointCount
    }
}

fun RouteGeometryBundleDto.validOrNull(): RouteGeometryBundleDto? =
    takeIf { it.isValidRouteGeometryBundle() }

fun RouteActivityDto.isValidRouteActivityForPointCount(pointCount: Int): Boolean {
    if (ver != ROUTE_ACTIVITY_VERSION) return false
    if (src.isBlank()) return false
    if (ref != ROUTE_ACTIVITY_REF_EXACT_2D) return false
    // pointCount is the caller's own count of route points, which the activity's pc must equal.
    if (pc != pointCount || pc < 2) return false
    if (acc_m <= 0) return false

    // The size check comes first so the index reads that follow cannot go out of range; to > from
    // rules out zero-length segments.
    return sp.all { segment ->
        segment.size >= ROUTE_ACTIVITY_SPEED_SEGMENT_SIZE &&
            segment[ROUTE_ACTIVITY_SPEED_FROM_IDX] >= 0 &&
            segment[ROUTE_ACTIVITY_SPEED_TO_IDX] > segment[ROUTE_ACTIVITY_SPEED_FROM_IDX] &&
            segment[ROUTE_ACTIVITY_SPEED_TO_IDX] < pc &&
            segment[ROUTE_ACTIVITY_SPEED_DECI_KMH] >= 0
    }
}

fun RouteActivityDto.validOrNull(pointCount: Int): RouteActivityDto? =
    takeIf { it.isValidRouteActivityForPointCount(pointCount) }

/**
 * Each coordinate is written as the difference from the previous point, with the first point
 * measured from 0,0.
 */
fun encodePolyline6(points: List<GeoPoint>): String {
    val routePoints = points.validRoutePoints()
    var previousLatE6 = 0L
    var previousLonE6 = 0L
    val encoded = StringBuilder()

    routePoints.forEach { point ->
        val latE6 = (point.lat * ROUTE_POLYLINE_FACTOR).roundToLong()
        val lonE6 = (point.lon * ROUTE_POLYLINE_FACTOR).roundToLong()
        encoded.appendEncodedPolylineDelta(latE6 - previousLatE6)
        encoded.appendEncodedPolylineDelta(lonE6 - previousLonE6)
        previousLatE6 = latE6
        previousLonE6 = lonE6
    }

    return encoded.toString()
}

/**
 * Rebuilds coordinates as running sums of lat/lon delta pairs; throws when the payload ends
 * partway through a value, including a latitude with no longitude after it.
 */
@Throws(TripForFunProblemException::class)
fun decodePolyline6(polyline: String): List<GeoPoint> {
    val decoded = mutableListOf<GeoPoint>()
    var index = 0
    var latE6 = 0L
    var lonE6 = 0L

    while (index < polyline.length) {
        val latResult = decodePolylineValue(polyline, index)
        index = latResult.nextIndex
        val lonResult = decodePolylineValue(polyline, index)
        index = lonResult.nextIndex

        latE6 += latResult.delta
        lonE6 += lonResult.delta
        decoded += GeoPoint(
            lat = latE6 / ROUTE_POLYLINE_FACTOR,
            lon = lonE6 / ROUTE_POLYLINE_FACTOR
        )
    }

    return decoded
}

/**
 * Any failure while decoding becomes an empty list.
 */
fun decodePolyline6OrEmpty(polyline: String): List<GeoPoint> =
    runCatching { decodePolyline6(polyline) }
        .getOrDefault(emptyList())

/**
 * NaN coordinates fail every comparison and are dropped. Rounding happens before deduplication, so
 * points that differ only below 1e-6 degrees collapse into one.
 */
private fun List<GeoPoint>.validRoutePoints(): List<GeoPoint> =
    filter { point ->
        point.lat >= -90.0 &&
            point.lat <= 90.0 &&
            point.lon >= -180.0 &&
            point.lon <= 180.0
    }.map { point ->
        point.roundToPolyline6Precision()
    }.dedupeAdjacentRoutePoints()

private fun GeoPoint.roundToPolyline6Precision(): GeoPoint {
    val latE6 = (lat * ROUTE_POLYLINE_FACTOR).roundToLong()
    val lonE6 = (lon * ROUTE_POLYLINE_FACTOR).roundToLong()
    return copy(
        lat = latE6 / ROUTE_POLYLINE_FACTOR,
        lon = lonE6 / ROUTE_POLYLINE_FACTOR
    )
}

/** Only consecutive repeats of the same coordinates are dropped: [A, A, B, A] becomes [A, B, A]. */
fun List<GeoPoint>.dedupeAdjacentRoutePoints(): List<GeoPoint> {
    val deduped = mutableListOf<GeoPoint>()
    forEach { point ->
        val previous = deduped.lastOrNull()
        if (previous == null || previous.lat != point.lat || previous.lon != point.lon) {
            deduped += point
        }
    }
    return deduped
}

private fun List<GeoPoint>.sampleRoutePoints(maxPoints: Int): List<GeoPoint> {
    if (isEmpty() || maxPoints <= 0) return emptyList()
    if (maxPoints == 1) return take(1)
    // When no sampling is needed, this same list is returned, which lets the caller's size
    // comparison detect that there is no reduction.
    if (size <= maxPoints) return this

    val lastIndex = lastIndex
    // With 200 points and maxPoints 80, step = 199/79 ≈ 2.519, so samples 1 and 2 take indexes 2
    // and 5.
    val step = lastIndex.toDouble() / (maxPoints - 1)
    // The result removes any point equal to an earlier sample, not only adjacent ones, so a route
    // that revisits a point can return fewer than maxPoints.
    return buildList(maxPoints) {
        for (sampleIndex in 0 until maxPoints) {
            val rawIndex = (sampleIndex * step).toInt()
            add(this@sampleRoutePoints[rawIndex.coerceToIndex(this@sampleRoutePoints.size)])
        }
    }.distinct()
}

private fun Int.coerceToIndex(size: Int): Int =
    if (size <= 1 || this < 0) 0 else if (this >= size) size - 1 else this

private fun StringBuilder.appendEncodedPolylineDelta(delta: Long) {
    // Zigzag step: shifting left and inverting negatives puts the sign in the lowest bit. The
    // value is then written in 5-bit chunks, low chunk first, with 0x20 marking continuation and
    // +63 keeping characters printable: 0 → '?', 1 → 'A', -1 → '@'.
    var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
    while (value >= 0x20) {
        append(((0x20L or (value and 0x1FL)) + 63).toInt().toChar())
        value = value shr 5
    }
    append((value + 63).toInt().toChar())
}

@Throws(TripForFunProblemException::class)
private fun decodePolylineValue(
    polyline: String,
    startIndex: Int
): DecodedPolylineValue {
    var result = 0L
    var shift = 0
    var index = startIndex

    while (index < polyline.length) {
        val byte = polyline[index].code - 63
        index += 1
        // Rebuilds the value from 5-bit chunks, lowest first; a chunk below 0x20 ends the value,
        // and the low bit then selects whether to undo the inversion.
        result = result or ((byte and 0x1F).toLong() shl shift)
        shift += 5
        if (byte < 0x20) {
            val delta = if (result and 1L != 0L) (result shr 1).inv() else result shr 1
            return DecodedPolylineValue(delta = delta, nextIndex = index)
        }
    }

    // Reached only when the string ends before a terminating chunk; startIndex records where the
    // incomplete value began.
    throw tripForFunProblemException(
        code = "ROUTE_POLYLINE_INVALID",
        source = "route_geometry",
        title = "Route polyline is invalid.",
        detail = "A polyline6 payload ended before the current value could be decoded.",
        retryable = true,
        details = mapOf(
            "startIndex" to startIndex.toString(),
            "payloadLength" to polyline.length.toString()
        )
    )
}

// Speed segment layout: [fromIdx, toIdx, speed in tenths of km/h].
private fun routeActivitySpeedSegment(
    fromIdx: Int,
    toIdx: Int,
    distanceMeters: Double,
    durationMs: Long
): List<Int> {
    // 50 m in 10 000 ms gives 0.05 / 0.002778 = 18 km/h, stored as 180; zero duration stores 0.
    val speedKmh = if (durationMs > 0L) {
        (distanceMeters / 1000.0) / (durationMs.toDouble() / 3_600_000.0)
    } else {
        0.0
    }
    return listOf(
        fromIdx,
        toIdx,
        (speedKmh * 10.0).roundToInt().coerceAtLeast(0)
    )
}
