/*
 * Converts lists of timestamped GPS points into two sync payloads and back again. The raw archive
 * keeps every point as integer coordinates scaled by 10^7, with per-point time deltas. The
 * effective snapshot is built from cleaned points, meaning only those with valid coordinates,
 * rounded to six decimals, with adjacent duplicates removed. It carries geometry, optional
 * activity, time deltas, distance and duration. buildUserSyncTripRouteArtifacts validates both
 * input lists before converting either one, and the restore functions rebuild timestamps by adding
 * deltas to the start time.
 */
package com.example.tripforfun

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

const val USER_SYNC_ROUTE_ARTIFACT_VERSION = 1
const val USER_SYNC_SAVED_PUBLIC_PLACE_PAYLOAD_VERSION = 1
const val USER_SYNC_MY_PLACE_PAYLOAD_VERSION = 1
const val USER_SYNC_MEDIA_ASSET_PAYLOAD_VERSION = 1
const val USER_SYNC_TRIP_POI_PAYLOAD_VERSION = 1
const val USER_SYNC_BUILDER_SESSION_PAYLOAD_VERSION = 1
const val USER_SYNC_BUILDER_SESSION_ITEM_PAYLOAD_VERSION = 1
const val USER_SYNC_BUILDER_BASKET_ITEM_PAYLOAD_VERSION = 1
const val USER_SYNC_BUILDER_PLAN_SNAPSHOT_PAYLOAD_VERSION = 1
const val USER_SYNC_ROUTE_EXECUTION_STATE_PAYLOAD_VERSION = 1

const val USER_SYNC_OPERATION_UPSERT = "upsert"
const val USER_SYNC_OPERATION_DELETE = "delete"

const val USER_SYNC_EFFECTIVE_ROUTE_SOURCE_EDITED = "edited"
const val USER_SYNC_EFFECTIVE_ROUTE_SOURCE_RECORDED = "recorded"
const val USER_SYNC_RAW_ARCHIVE_SOURCE_RECORDED = "recorded"

/**
 * Seven decimal places gives a factor of 10^7, so a longitude of 180.0 becomes 1800000000, which
 * still fits in an Int (max 2147483647).
 */
const val USER_SYNC_ROUTE_COORDINATE_PRECISION_E7 = 7
const val USER_SYNC_PLACE_COORDINATE_PRECISION_E7 = 7

fun Double.toUserSyncE7Coordinate(): Int =
    toScaledCoordinate(USER_SYNC_ROUTE_COORDINATE_PRECISION_E7)

fun Int.fromUserSyncE7Coordinate(): Double =
    fromScaledCoordinate(USER_SYNC_ROUTE_COORDINATE_PRECISION_E7)

fun buildUserSyncTripRouteArtifacts(
    tripId: String,
    originalPoints: List<GeoPoint>,
    effectivePoints: List<GeoPoint>,
    generatedAtMs: Long,
    effectiveSource: String = USER_SYNC_EFFECTIVE_ROUTE_SOURCE_EDITED,
): UserSyncRouteArtifactBuildResult {
    // Both lists are checked before either is converted, so one Failure can report the issues from
    // both lists together.
    val rawIssues = originalPoints.userSyncRawRouteValidationIssues()
    val effectiveIssues = effectivePoints.userSyncEffectiveRouteValidationIssues()
    if (rawIssues.isNotEmpty() || effectiveIssues.isNotEmpty()) {
        return UserSyncRouteArtifactBuildResult.Failure(rawIssues + effectiveIssues)
    }

    val rawArchive = originalPoints.toUserSyncRecordedRawArchiveDto()
    val effectiveSnapshot = effectivePoints.toUserSyncEffectiveRouteSnapshotDto(source = effectiveSource)
    // Validation passing does not guarantee a snapshot. It can still be null when the geometry
    // bundle is rejected or its point count differs from the number of time deltas, and that case
    // is reported as INVALID_GEOMETRY.
    if (rawArchive == null || effectiveSnapshot == null) {
        return UserSyncRouteArtifactBuildResult.Failure(
            buildSet {
                if (rawArchive == null) {
                    add(UserSyncRouteValidationIssue.INVALID_COORDINATE)
                }
                if (effectiveSnapshot == null) {
                    add(UserSyncRouteValidationIssue.INVALID_GEOMETRY)
                }
            },
        )
    }

    return UserSyncRouteArtifactBuildResult.Success(
        UserSyncTripRouteArtifactsDto(
            tripId = tripId,
            generatedAtMs = generatedAtMs,
            rawArchive = rawArchive,
            effectiveSnapshot = effectiveSnapshot,
        ),
    )
}

fun List<GeoPoint>.toUserSyncRecordedRawArchiveDto(): UserSyncRecordedRawArchiveDto? {
    val issues = userSyncRawRouteValidationIssues()
    if (issues.isNotEmpty()) return null

    // Each sample stores the time since the previous point, and the first sample always stores 0.
    // For example, timestamps 1000, 1500 and 2300 become deltas 0, 500 and 800, with startTimeMs
    // 1000.
    val samples = mapIndexed { index, point ->
        val previousTimestamp = if (index == 0) point.timestamp else this[index - 1].timestamp
        UserSyncRouteSampleDto(
            latE7 = point.lat.toScaledCoordinate(USER_SYNC_ROUTE_COORDINATE_PRECISION_E7),
            lonE7 = point.lon.toScaledCoordinate(USER_SYNC_ROUTE_COORDINATE_PRECISION_E7),
            deltaTimeMs = if (index == 0) 0L else point.timestamp - previousTimestamp,
        )
    }
    return UserSyncRecordedRawArchiveDto(
        startTimeMs = first().timestamp,
        pointCount = samples.size,
        samples = samples,
    )
}

fun UserSyncRecordedRawArchiveDto.restoreRawGeoPoints(): List<GeoPoint> {
    // A count that disagrees with the samples, or an empty archive, yields no points at all rather
    // than a partial route.
    if (samples.size != pointCount || pointCount <= 0) return emptyList()
    var timestamp = startTimeMs
    return samples.mapIndexed { index, sample ->
        if (index > 0) timestamp += sample.deltaTimeMs
        GeoPoint(
            lat = sample.latE7.fromScaledCoordinate(USER_SYNC_ROUTE_COORDINATE_PRECISION_E7),
            lon = sample.lonE7.fromScaledCoordinate(USER_SYNC_ROUTE_COORDINATE_PRECISION_E7),
            timestamp = timestamp,
        )
    }
}

fun List<GeoPoint>.toUserSyncEffectiveRouteSnapshotDto(
    source: String = USER_SYNC_EFFECTIVE_ROUTE_SOURCE_EDITED,
): UserSyncEffectiveRouteSnapshotDto? {
    val issues = userSyncEffectiveRouteValidationIssues()
    if (issues.isNotEmpty()) return null

    // Deltas, start and end times, and distance are all taken from the cleaned list. When a
    // duplicate point is dropped, the next delta is measured from the point that was kept.
    val effectivePoints = toUserSyncEffectiveRoutePoints()
    val routeGeometry = effectivePoints.toRouteGeometryBundleDto()?.validOrNull() ?: return null
    // A missing activity leaves the snapshot without activity. A missing geometry, by contrast,
    // makes the whole snapshot null.
    val routeActivity = effectivePoints.toRouteActivityDto()
        ?.validOrNull(routeGeometry.exact2D.pointCount)
    val timeDeltasMs = effectivePoints.toTimeDeltasMs()
    // The restore and validation code index deltas by geometry point, so the two counts must be
    // equal.
    if (timeDeltasMs.size != routeGeometry.exact2D.pointCount) return null

    return UserSyncEffectiveRouteSnapshotDto(
        source = source,
        startTimeMs = effectivePoints.first().timestamp,
        endTimeMs = effectivePoints.last().timestamp,
        routeGeometry = routeGeometry,
        routeActivity = routeActivity,
        timeDeltasMs = timeDeltasMs,
        distanceMeters = MapProcessing.totalDistance(effectivePoints),
        durationMillis = effectivePoints.last().timestamp - effectivePoints.first().timestamp,
    )
}

/**
 * The first delta is skipped, so the first point always gets startTimeMs. A count mismatch returns
 * an empty list.
 */
fun UserSyncEffectiveRouteSnapshotDto.restoreEffectiveGeoPoints(): List<GeoPoint> {
    val exactPoints = routeGeometry.exactRoutePoints()
    if (exactPoints.size != timeDeltasMs.size || exactPoints.size != routeGeometry.exact2D.pointCount) {
        return emptyList()
    }

    var timestamp = startTimeMs
    return exactPoints.mapIndexed { index, point ->
        if (index > 0) timestamp += timeDeltasMs[index]
        point.copy(timestamp = timestamp)
    }
}

/**
 * Every check runs and all issues are collected, which lets a decoded snapshot report more than
 * one problem at once.
 */
fun UserSyncEffectiveRouteSnapshotDto.validationIssues(): Set<UserSyncRouteValidationIssue> {
    val issues = mutableSetOf<UserSyncRouteValidationIssue>()

    if (!routeGeometry.isValidRouteGeometryBundle()) {
        issues += UserSyncRouteValidationIssue.INVALID_GEOMETRY
    }
    if (timeDeltasMs.size != routeGeometry.exact2D.pointCount) {
        issues += UserSyncRouteValidationIssue.TIME_DELTA_COUNT_MISMATCH
    }
    // The first delta must be exactly 0 and every later delta strictly positive. An empty delta
    // list fails because firstOrNull is null.
    if (timeDeltasMs.firstOrNull() != 0L ||
        timeDeltasMs.drop(1).any { it <= 0L }
    ) {
        issues += UserSyncRouteValidationIssue.NON_INCREASING_TIMESTAMP
    }
    // restoreEffectiveGeoPoints returns an empty list on a count mismatch, so such a snapshot also
    // gets TOO_FEW_POINTS.
    if (restoreEffectiveGeoPoints().size < 2) {
        issues += UserSyncRouteValidationIssue.TOO_FEW_POINTS
    }

    val activity = routeActivity
    if (activity != null &&
        !activity.isValidRouteActivityForPointCount(routeGeometry.exact2D.pointCount)
    ) {
        issues += UserSyncRouteValidationIssue.INVALID_ROUTE_ACTIVITY
    }

    return issues
}

/**
 * A raw recording may hold a single point.
 */
fun List<GeoPoint>.userSyncRawRouteValidationIssues(): Set<UserSyncRouteValidationIssue> =
    userSyncRouteValidationIssues(this, requireAtLeastTwoPoints = false)

fun List<GeoPoint>.userSyncEffectiveRouteValidationIssues(): Set<UserSyncRouteValidationIssue> {
    val issues = userSyncRouteValidationIssues(this, requireAtLeastTwoPoints = true)
    // The point count is checked after cleaning as well. For example, two points at latitudes
    // 10.0000001 and 10.0000002 with the same longitude both round to 10.0 and merge into one, so
    // TOO_FEW_POINTS is added even though the input has two points.
    return issues + if (toUserSyncEffectiveRoutePoints().size < 2) {
        setOf(UserSyncRouteValidationIssue.TOO_FEW_POINTS)
    } else {
        emptySet()
    }
}

private fun userSyncRouteValidationIssues(
    points: List<GeoPoint>,
    requireAtLeastTwoPoints: Boolean,
): Set<UserSyncRouteValidationIssue> {
    val issues = mutableSetOf<UserSyncRouteValidationIssue>()
    // An empty list returns at once, so it reports EMPTY_ROUTE alone.
    if (points.isEmpty()) {
        issues += UserSyncRouteValidationIssue.EMPTY_ROUTE
        return issues
    }
    if (requireAtLeastTwoPoints && points.size < 2) {
        issues += UserSyncRouteValidationIssue.TOO_FEW_POINTS
    }
    if (points.any { !it.hasValidCoordinates() }) {
        issues += UserSyncRouteValidationIssue.INVALID_COORDINATE
    }
    if (points.any { it.timestamp <= 0L }) {
        issues += UserSyncRouteValidationIssue.NON_POSITIVE_TIMESTAMP
    }
    // Equal neighbouring timestamps count as non-increasing, so every pair must strictly increase.
    if (points.zipWithNext().any { (previous, next) -> next.timestamp <= previous.timestamp }) {
        issues += UserSyncRouteValidationIssue.NON_INCREASING_TIMESTAMP
    }
    return issues
}

// Keeps valid points, rounds them to six decimal places and drops adjacent duplicates.
private fun List<GeoPoint>.toUserSyncEffectiveRoutePoints(): List<GeoPoint> =
    filter { it.hasValidCoordinates() }
        .map { it.roundToPrecision(6) }
        .dedupeAdjacentByCoordinates()

/**
 * Uses the same delta scheme as the raw archive: 0 for the first point, then the difference from
 * the previous point.
 */
private fun List<GeoPoint>.toTimeDeltasMs(): List<Long> =
    mapIndexed { index, point ->
        if (index == 0) 0L else point.timestamp - this[index - 1].timestamp
    }

/**
 * Only neighbours are compared, so a sequence A, B, A keeps all three points. Exact equality works
 * here because the points were already rounded.
 */
private fun List<GeoPoint>.dedupeAdjacentByCoordinates(): List<GeoPoint> =
    buildList {
        for (point in this@dedupeAdjacentByCoordinates) {
            val last = lastOrNull()
            if (last != null && last.lat == point.lat && last.lon == point.lon) continue
            add(point)
        }
    }

/**
 * With precision 6, a latitude of 10.1234567 scales to 10123456.7, rounds to 10123457, and divides
 * back to 10.123457.
 */
private fun GeoPoint.roundToPrecision(precision: Int): GeoPoint {
    val factor = 10.0.pow(precision.toDouble())
    return copy(
        lat = (lat * factor).roundToLong() / factor,
        lon = (lon * factor).roundToLong() / factor,
    )
}

/**
 * roundToInt throws on NaN and clamps values outside the Int range to the nearest Int bound.
 */
private fun Double.toScaledCoordinate(precision: Int): Int {
    val factor = 10.0.pow(precision.toDouble())
    return (this * factor).roundToInt()
}

/**
 * Division restores degrees, for example 525200066 becomes 52.5200066, subject to the usual
 * floating-point error.
 */
private fun Int.fromScaledCoordinate(precision: Int): Double =
    this / 10.0.pow(precision.toDouble())
