/*
 * Processes GPS tracks in three ways: it simplifies them for map display, measures distances and
 * trip statistics, and colours track stretches by speed. renderTrackForMap passes points through
 * simplifyTrack (recursive Ramer–Douglas–Peucker over perpendicularDistance), then restores
 * protected anchors with mergeProtectedPoints. If the result is still over budget, it samples the
 * original track by index through evenlySampleTrack and selectRequiredIndices. Every metre value
 * comes from haversineDistance, which totalDistance, calculateStatistics and both colouring
 * functions reuse. The object holds no mutable state, so calls need no particular order.
 */
package com.example.tripforfun

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object MapProcessing {

    /**
     * Mean Earth radius in metres, used by haversineDistance. The default epsilon converts 0.00005
     * degrees of arc into about 5.56 m along this radius.
     */
    private const val EARTH_RADIUS_METERS = 6371000.0

    // ── Track Simplification ────────────────────────────────────────────────

    /**
     * Ramer–Douglas–Peucker algorithm to simplify a GPS track.
     * Reduces number of points while keeping the shape within [epsilon]
     * (compared against the perpendicular distance in meters).
     */
    fun simplifyTrack(
        points: List<GeoPoint>,
        epsilon: Double = toRadians(0.00005) * EARTH_RADIUS_METERS
    ): List<GeoPoint> {
        // With fewer than three points there is no interior point to drop, so the same list is
        // returned.
        if (points.size < 3) return points
        return douglasPeucker(points, epsilon)
    }

    /**
     * Produces a map-friendly copy of a track.
     *
     * RDP is applied only when the track has more than [maxPoints] points.
     * If RDP still returns too many vertices, the result is evenly sampled
     * while the supplied anchor indices are kept where possible.
     */
    fun renderTrackForMap(
        points: List<GeoPoint>,
        maxPoints: Int = 1800,
        protectedIndices: Set<Int> = emptySet(),
        epsilon: Double = toRadians(0.00005) * EARTH_RADIUS_METERS
    ): List<GeoPoint> {
        // Tracks already within the point budget are returned unchanged, with no simplification.
        if (points.size <= maxPoints || points.size < 3) return points

        // A budget of 0 or 1 is raised to 2 so both endpoints can always fit.
        val safeMaxPoints = maxPoints.coerceAtLeast(2)
        val simplified = simplifyTrack(points, epsilon)
        val withProtectedPoints = mergeProtectedPoints(points, simplified, protectedIndices)
        return when {
            // If the merged result is still too large, sampling restarts from the full original
            // track, not from the simplified one.
            withProtectedPoints.size <= safeMaxPoints -> withProtectedPoints
            else -> evenlySampleTrack(points, safeMaxPoints, protectedIndices)
        }
    }

    private fun mergeProtectedPoints(
        original: List<GeoPoint>,
        candidates: List<GeoPoint>,
        protectedIndices: Set<Int>
    ): List<GeoPoint> {
        // Out-of-range protected indices are dropped, and the first and last indices are always
        // added.
        val protected = protectedIndices
            .asSequence()
            .filter { it in original.indices }
            .plus(0)
            .plus(original.lastIndex)
            .toSet()
        val candidateSet = candidates.toHashSet()

        // Membership uses GeoPoint equality, so every original point equal to some candidate is
        // kept, including repeats at other indices. Output keeps the original order.
        return original.mapIndexedNotNull { index, point ->
            point.takeIf { index in protected || it in candidateSet }
        }
    }

    private fun evenlySampleTrack(
        points: List<GeoPoint>,
        maxPoints: Int,
        protectedIndices: Set<Int>
    ): List<GeoPoint> {
        val lastIndex = points.lastIndex
        val protected = protectedIndices
            .asSequence()
            .filter { it in points.indices }
            .plus(0)
            .plus(lastIndex)
            .toMutableSet()
        // If the protected indices alone fill the budget, only a thinned subset of them survives.
        if (protected.size >= maxPoints) {
            return selectRequiredIndices(lastIndex, protectedIndices, maxPoints).map { points[it] }
        }

        // Example: lastIndex 99, maxPoints 5 and protected {0, 99} give available 3 and step
        // 24.75, which sample indices 25, 50 and 74.
        val available = maxPoints - protected.size
        val sampled = mutableSetOf<Int>()
        if (available > 0) {
            val step = lastIndex.toDouble() / (available + 1)
            for (i in 1..available) {
                // A sampled index may coincide with a protected one, and the set union drops the
                // duplicate, so the result can hold fewer than maxPoints points.
                sampled += (i * step).roundToInt().coerceIn(0, lastIndex)
            }
        }

        // Sorting restores track order, and take caps the count at the budget.
        return (protected + sampled).sorted().take(maxPoints).map { points[it] }
    }

    private fun selectRequiredIndices(
        lastIndex: Int,
        protectedIndices: Set<Int>,
        maxPoints: Int
    ): List<Int> {
        // A budget of one keeps only the start. A budget of two keeps both endpoints.
        if (maxPoints <= 1) return listOf(0)
        if (maxPoints == 2) return listOf(0, lastIndex)

        // Only strictly interior indices compete for the remaining slots, because the endpoints
        // are added separately.
        val interiorProtected = protectedIndices
            .asSequence()
            .filter { it in 1 until lastIndex }
            .distinct()
            .sorted()
            .toList()

        // Two slots are reserved for the first and last indices.
        val interiorSlots = maxPoints - 2
        val selectedInterior = if (interiorProtected.size <= interiorSlots) {
            interiorProtected
        } else {
            evenlySelectIndices(interiorProtected, interiorSlots)
        }

        return (listOf(0) + selectedInterior + lastIndex).distinct().sorted()
    }

    private fun evenlySelectIndices(indices: List<Int>, maxCount: Int): List<Int> {
        if (maxCount <= 0 || indices.isEmpty()) return emptyList()
        if (indices.size <= maxCount) return indices
        // With a single slot, the middle element of the list is chosen.
        if (maxCount == 1) return listOf(indices[indices.lastIndex / 2])

        val selected = mutableListOf<Int>()
        // Example: indices [3, 8, 15, 20, 40] with maxCount 3 give step 2, so positions 0, 2 and 4
        // are read, selecting 3, 15 and 40.
        val step = indices.lastIndex.toDouble() / (maxCount - 1)
        for (i in 0 until maxCount) {
            val sourceIndex = (i * step).roundToInt().coerceIn(indices.indices)
            selected += indices[sourceIndex]
        }
        return selected.distinct()
    }

    /**
     * Finds the interior point farthest from the chord joining the first and last points, then
     * recurses on both halves if that distance exceeds epsilon.
     */
    private fun douglasPeucker(points: List<GeoPoint>, epsilon: Double): List<GeoPoint> {
        if (points.size < 3) return points

        var maxDist = 0.0
        var index = 0

        val first = points.first()
        val last = points.last()

        for (i in 1 until points.size - 1) {
            val d = perpendicularDistance(points[i], first, last)
            if (d > maxDist) {
                maxDist = d
                index = i
            }
        }

        return if (maxDist > epsilon) {
            // Both halves include the pivot point. dropLast keeps it from appearing twice in the
            // joined result.
            val left = douglasPeucker(points.subList(0, index + 1), epsilon)
            val right = douglasPeucker(points.subList(index, points.size), epsilon)
            left.dropLast(1) + right
        } else {
            // Every interior point lies within epsilon of the chord, so only the endpoints remain.
            listOf(first, last)
        }
    }

    /**
     * The projection is computed in raw latitude/longitude degrees, treated as a plane. Only the
     * final point-to-projection distance is measured in metres with haversine.
     */
    private fun perpendicularDistance(point: GeoPoint, lineStart: GeoPoint, lineEnd: GeoPoint): Double {
        val dx = lineEnd.lon - lineStart.lon
        val dy = lineEnd.lat - lineStart.lat
        val mag = sqrt(dx * dx + dy * dy)
        if (mag == 0.0) {
            // Degenerate line: start and end coincide, measure to the start point
            return haversineDistance(point.lat, point.lon, lineStart.lat, lineStart.lon)
        }
        // u is not clamped to 0..1, so the closest point may lie on the line beyond the segment's
        // ends.
        val u = ((point.lon - lineStart.lon) * dx + (point.lat - lineStart.lat) * dy) / (mag * mag)
        val closestLon = lineStart.lon + u * dx
        val closestLat = lineStart.lat + u * dy
        return haversineDistance(point.lat, point.lon, closestLat, closestLon)
    }

    // ── Distance Calculation ────────────────────────────────────────────────

    /**
     * Haversine formula: great-circle distance between two GPS points in meters.
     */
    fun haversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = toRadians(lat2 - lat1)
        val dLon = toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(toRadians(lat1)) * cos(toRadians(lat2)) * sin(dLon / 2).pow(2)
        // c is the central angle in radians, and multiplying it by the radius gives the arc length
        // in metres.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return EARTH_RADIUS_METERS * c
    }

    /**
     * Total track distance by summing consecutive haversine distances.
     */
    fun totalDistance(points: List<GeoPoint>): Double {
        // Empty or single-point tracks have zero length.
        if (points.size < 2) return 0.0
        var total = 0.0
        for (i in 1 until points.size) {
            total += haversineDistance(
                points[i - 1].lat, points[i - 1].lon,
                points[i].lat, points[i].lon
            )
        }
        return total
    }

    // ── Statistics ───────────────────────────────────────────────────────────

    /**
     * Compute full trip statistics from a TripInfo.
     */
    fun calculateStatistics(trip: TripInfo): TripStatistics {
        val distance = totalDistance(trip.trackPoints)
        // A trip with no end time counts as zero duration, which then forces an average speed of
        // 0.
        val durationMs = if (trip.endTime != null) trip.endTime - trip.startTime else 0L
        val durationHours = durationMs / 3_600_000.0
        // Example: 12,000 m over 1,800,000 ms is 0.5 h, giving 24 km/h.
        val avgSpeed = if (durationHours > 0) (distance / 1000.0) / durationHours else 0.0

        return TripStatistics(
            totalDistanceMeters = distance,
            durationMillis = durationMs,
            averageSpeedKmh = avgSpeed,
            pointCount = trip.trackPoints.size,
            poiCount = trip.pois.size
        )
    }

    private fun toRadians(degrees: Double): Double = degrees * PI / 180.0

    // ── Gradient Coloring ───────────────────────────────────────────────────

    data class ColoredSegment(
        val from: GeoPoint,
        val to: GeoPoint,
        val speedKmh: Double,
        val color: String // hex color like "#FF0000"
    )

    data class ColoredRun(val color: String, val points: List<GeoPoint>)

    /**
     * Generate colored segments for gradient painting.
     * Each segment between consecutive points gets colored based on speed.
     */
    fun generateGradientSegments(points: List<GeoPoint>, tripType: TripType): List<ColoredSegment> {
        if (points.size < 2) return emptyList()

        val result = mutableListOf<ColoredSegment>()
        for (i in 1 until points.size) {
            val from = points[i - 1]
            val to = points[i]
            val distM = haversineDistance(from.lat, from.lon, to.lat, to.lon)
            // Timestamps are read as milliseconds. A zero or negative interval yields speed 0
            // rather than dividing by zero. Example: 100 m in 10 s gives 0.1 / (10/3600) = 36
            // km/h.
            val dtSec = (to.timestamp - from.timestamp) / 1000.0
            val speedKmh = if (dtSec > 0) (distM / 1000.0) / (dtSec / 3600.0) else 0.0

            val color = speedColor(speedKmh, tripType)
            result.add(ColoredSegment(from, to, speedKmh, color))
        }
        return result
    }

    /**
     * Build gradient runs from per-segment speed data. Each run is a
     * maximal stretch of constant colour. Runs share their join point with
     * the previous run so the painted track stays continuous. Returns an
     * empty list when no valid activity data is available.
     */
    fun generateGradientRuns(
        points: List<GeoPoint>,
        tripType: TripType,
        routeActivity: RouteActivityDto?
    ): List<ColoredRun> {
        // When there is no activity, or validOrNull returns null, no runs are produced.
        val act = routeActivity?.validOrNull(points.size) ?: return emptyList()
        val runs = mutableListOf<ColoredRun>()
        var runColor: String? = null
        var runPoints = mutableListOf<GeoPoint>()
        // Emits the current run only if it has at least two points, then always resets the run
        // state.
        fun flush() {
            val color = runColor ?: return
            if (runPoints.size >= 2) {
                runs.add(ColoredRun(color, runPoints.toList()))
            }
            runColor = null
            runPoints = mutableListOf()
        }
        // Each entry is read as start index, end index and a speed that divided by 10 gives km/h,
        // so 123 means 12.3 km/h.
        for (segment in act.sp) {
            val i1 = segment[0]
            val i2 = segment[1]
            val speedKmh = segment[2].toDouble() / 10.0
            val color = speedColor(speedKmh, tripType)
            if (runColor == color) {
                // In a continuing run, the segment's start point is skipped when it is already the
                // last point added.
                if (runPoints.lastOrNull() != points[i1]) runPoints.add(points[i1])
            } else {
                flush()
                runColor = color
                // A new run begins at the segment's start, which is also the previous run's last
                // point, so the painted runs join without a gap.
                runPoints.add(points[i1])
            }
            // Appends the points after i1 up to and including i2.
            runPoints.addAll(points.subList(i1 + 1, i2 + 1))
        }
        flush()
        return runs
    }

    /**
     * Determine color based on speed relative to trip type thresholds.
     * Below slow threshold → red, above fast threshold → green, between → yellow/amber.
     */
    fun speedColor(speedKmh: Double, tripType: TripType): String {
        // A speed exactly equal to either threshold falls through to amber.
        return when {
            speedKmh < tripType.slowBelow -> "#F44336"  // Red
            speedKmh > tripType.fastAbove -> "#4CAF50"  // Green
            else -> "#FFC107"                             // Amber
        }
    }
}
