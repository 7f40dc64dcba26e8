/*
 * Supports the trip detail screen with small pure helpers: problem exceptions tagged with one
 * fixed source, clamping of segment endpoints so that end always lies after start, snapping a
 * tapped coordinate to a route point, and merging server social counters with counters known
 * before loading. Several helpers build string-only maps of diagnostic metadata describing the
 * route and POIs. The JvmName keeps the generated Java class name fixed.
 */
@file:JvmName("FeedTripDetailViewModelKt")

package com.example.tripforfun

import kotlin.math.max

private const val FEED_TRIP_DETAIL_DIAGNOSTIC_STACK_LIMIT = 32_000
private const val FEED_TRIP_DETAIL_DIAGNOSTIC_THROTTLE_MS = 600_000L

/**
 * Every exception made here shares the source "feed_trip_detail" and one title. failureCode
 * becomes the detail, and diagnosticMetadata becomes the details map.
 */
internal fun feedTripDetailProblemException(
    code: String,
    failureCode: String,
    diagnosticMetadata: Map<String, String> = emptyMap(),
): TripForFunProblemException =
    tripForFunProblemException(
        code = code,
        source = "feed_trip_detail",
        title = "Feed trip detail operation failed.",
        detail = failureCode,
        false,
        details = diagnosticMetadata,
    )

internal fun normalizeFeedSegmentIndexRange(
    pointCount: Int,
    startIndex: Int,
    endIndex: Int,
): FeedSegmentIndexRange? {
    // Fewer than two points cannot form a segment. Past this check, start is at most lastIndex -
    // 1, so the end range is never empty. For example, pointCount 5, start 7 and end 2 give start
    // 3 and end 4.
    if (pointCount < 2) return null
    val lastIndex = pointCount - 1
    val normalizedStart = startIndex.coerceToFeedClosedRange(0, lastIndex - 1) ?: return null
    val normalizedEnd = endIndex.coerceToFeedClosedRange(normalizedStart + 1, lastIndex) ?: return null
    return FeedSegmentIndexRange(startIndex = normalizedStart, endIndex = normalizedEnd)
}

/**
 * Returns null for an empty range where coerceIn would throw. For example, 5 with (0, 3) gives 3,
 * while any value with (4, 2) gives null.
 */
internal fun Int.coerceToFeedClosedRange(min: Int, max: Int): Int? =
    if (max < min) {
        null
    } else {
        when {
            this < min -> min
            this > max -> max
            else -> this
        }
    }

// Range-coercion failures are reported as DetailsSent; any other error falls back unchanged.
internal fun feedPlanToastMessage(throwable: Throwable?, fallback: FeedMessage): FeedMessage {
    // A null throwable or a null message becomes an empty string, which returns the fallback.
    val raw = throwable?.message?.trim().orEmpty()
    if (raw.isBlank()) return fallback
    // The match is on message text only and ignores case, so a different wording of the same
    // failure falls through to the plain fallback.
    if (raw.contains("Cannot coerce value", ignoreCase = true) || raw.contains("empty range", ignoreCase = true)) {
        return FeedMessage.DetailsSent(fallback)
    }
    return fallback
}

// Index of the valid point closest to (lat, lon); the first one wins on ties.
internal fun List<GeoPoint>.nearestRouteIndex(lat: Double, lon: Double): Int? {
    // An empty list or an out-of-range query latitude or longitude returns null before any
    // distance is measured.
    if (isEmpty() || !isValidLatitude(lat) || !isValidLongitude(lon)) return null
    var bestIndex = 0
    var bestDistance = Double.MAX_VALUE
    forEachIndexed { index, point ->
        if (point.hasValidCoordinates()) {
            val distance = MapProcessing.haversineDistance(point.lat, point.lon, lat, lon)
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = index
            }
        }
    }
    // If no point had valid coordinates, bestDistance is still the sentinel. Null is then returned
    // instead of the default index 0.
    return bestIndex.takeIf { bestDistance < Double.MAX_VALUE }
}

/**
 * Clamps every count to at least zero, so likeCount -2 becomes 0. The four current-user flags are
 * copied unchanged.
 */
internal fun RemoteTrip.feedSocialFromCompatibility(): FeedSocialDto =
    social.copy(
        commentCount = social.commentCount.coerceAtLeast(0),
        likeCount = social.likeCount.coerceAtLeast(0),
        saveCount = social.saveCount.coerceAtLeast(0),
        recommendationCount = social.recommendationCount.coerceAtLeast(0),
        verifiedVisitCount = social.verifiedVisitCount.coerceAtLeast(0),
        likedByCurrentUser = social.likedByCurrentUser,
        savedByCurrentUser = social.savedByCurrentUser,
        recommendedByCurrentUser = social.recommendedByCurrentUser,
        verifiedByCurrentUser = social.verifiedByCurrentUser,
    )

/**
 * Each count takes the larger of the server and initial values, for example saveCount 3 vs 5
 * gives 5, and each flag is ORed.
 */
internal fun RemoteTrip.withInitialFeedSocial(initialSocial: FeedSocialDto): RemoteTrip {
    // Counts are clamped before the max, so a server value of -1 against an initial 0 yields 0.
    // The merged social is handed to withFeedSocial.
    val social = feedSocialFromCompatibility()
    return withFeedSocial(
        social.copy(
            commentCount = max(social.commentCount, initialSocial.commentCount),
            likeCount = max(social.likeCount, initialSocial.likeCount),
            saveCount = max(social.saveCount, initialSocial.saveCount),
            recommendationCount = max(social.recommendationCount, initialSocial.recommendationCount),
            verifiedVisitCount = max(social.verifiedVisitCount, initialSocial.verifiedVisitCount),
            likedByCurrentUser = social.likedByCurrentUser || initialSocial.likedByCurrentUser,
            savedByCurrentUser = social.savedByCurrentUser || initialSocial.savedByCurrentUser,
            recommendedByCurrentUser = social.recommendedByCurrentUser || initialSocial.recommendedByCurrentUser,
            verifiedByCurrentUser = social.verifiedByCurrentUser || initialSocial.verifiedByCurrentUser,
        ),
    )
}

/**
 * Every route key is always present: missing geometry or activity gives "false" or an empty
 * string. startIndex and endIndex appear only when given. renderablePointCount and
 * validRenderablePointCount differ by the points with invalid coordinates.
 */
internal fun RemoteTrip.feedDetailRouteDiagnostics(
    startIndex: Int? = null,
    endIndex: Int? = null,
): Map<String, String> {
    val renderablePoints = renderableTrackPoints()
    val validRenderablePointCount = renderablePoints.count { point -> point.hasValidCoordinates() }
    return buildMap {
        put("routeGeometryPresent", (routeGeometry != null).toString())
        put("routeGeometryExactPointCount", routeGeometry?.exact2D?.pointCount?.toString().orEmpty())
        put("routeActivityPresent", (routeActivity != null).toString())
        put("routeActivityPointCount", routeActivity?.pc?.toString().orEmpty())
        put("routeActivitySpeedSegmentCount", routeActivity?.sp?.size?.toString().orEmpty())
        put("trackDataCount", trackData.size.toString())
        put("renderablePointCount", renderablePoints.size.toString())
        put("validRenderablePointCount", validRenderablePointCount.toString())
        put("poiCount", pois.size.toString())
        startIndex?.let { put("startIndex", it.toString()) }
        endIndex?.let { put("endIndex", it.toString()) }
    }
}

/**
 * The receiver may be null, and every key is still written with "false" or an empty string. The id
 * and photo are reported only as present or absent, and the type is cut to 48 characters.
 */
internal fun PoiPoint?.feedPoiDiagnosticMetadata(
    index: Int,
): Map<String, String> =
    buildMap {
        put("poiIndex", index.toString())
        put("poiPresent", (this@feedPoiDiagnosticMetadata != null).toString())
        put("poiIdPresent", (!this@feedPoiDiagnosticMetadata?.remoteId.isNullOrBlank()).toString())
        put("poiType", this@feedPoiDiagnosticMetadata?.type?.take(48).orEmpty())
        put("poiHasValidCoordinates", (this@feedPoiDiagnosticMetadata?.hasValidCoordinates() == true).toString())
        put("poiHasPhoto", (!this@feedPoiDiagnosticMetadata?.photoUri.isNullOrBlank()).toString())
        put("poiAltitudePresent", (this@feedPoiDiagnosticMetadata?.altitudeMeters != null).toString())
    }
