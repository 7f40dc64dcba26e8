/*
 * Checks coordinates and decides whether a trip can be published. publishReadinessIssue and
 * serverRoutePublishReadinessIssue each return a typed issue or null when ready. Their Error
 * variants turn that issue into a fixed user message. A POI-only trip passes the general check
 * with at least one valid POI but always fails the server-route check. Every other display mode
 * needs at least five track points with valid coordinates.
 */
package com.example.tripforfun

private const val MIN_PUBLISH_POIS = 1
private const val MIN_PUBLISH_ROUTE_POINTS = 5

/**
 * Rejects NaN, infinite values and anything outside -90..90. Both ends of the range are allowed.
 */
fun isValidLatitude(value: Double): Boolean =
    value.isFinite() && value in -90.0..90.0

fun isValidLongitude(value: Double): Boolean =
    value.isFinite() && value in -180.0..180.0

fun GeoPoint.hasValidCoordinates(): Boolean =
    isValidLatitude(lat) && isValidLongitude(lon)

fun PoiPoint.hasValidCoordinates(): Boolean =
    isValidLatitude(lat) && isValidLongitude(lon)

/**
 * Example: type " cafe " with title " Old Town " gives "cafe_Old Town". With a null or blank title
 * it gives just "cafe".
 */
fun formatPoiDisplayLabel(type: String, title: String?): String {
    val normalizedType = type.trim()
    val normalizedTitle = title?.trim()?.takeIf { it.isNotBlank() }
    return if (normalizedTitle == null) normalizedType else "${normalizedType}_$normalizedTitle"
}

fun PoiPoint.displayLabel(): String = formatPoiDisplayLabel(type, title)

fun TripInfo.publishReadinessIssue(): TripPublishReadinessIssue? =
    if (displayMode == DisplayMode.POI_ONLY) {
        if (pois.count { it.hasValidCoordinates() } >= MIN_PUBLISH_POIS) null else TripPublishReadinessIssue.PoiOnlyNeedsValidPoi
    } else {
        routeBackedPublishReadinessIssue()
    }

fun TripInfo.publishReadinessError(): String? = publishReadinessIssue()?.legacyPublishReadinessMessage()

fun TripInfo.serverRoutePublishReadinessIssue(): TripPublishReadinessIssue? =
    if (displayMode == DisplayMode.POI_ONLY) {
        TripPublishReadinessIssue.ServerRouteCannotPublishPoiOnly
    } else {
        routeBackedPublishReadinessIssue()
    }

fun TripInfo.serverRoutePublishReadinessError(): String? =
    serverRoutePublishReadinessIssue()?.legacyPublishReadinessMessage()

/**
 * Example: six points, one of them invalid, leave five valid points, so the result is null. Four
 * valid points return RouteNeedsMinimumPoints.
 */
private fun TripInfo.routeBackedPublishReadinessIssue(): TripPublishReadinessIssue? =
    if (trackPoints.count { it.hasValidCoordinates() } >= MIN_PUBLISH_ROUTE_POINTS) null else TripPublishReadinessIssue.RouteNeedsMinimumPoints

fun TripInfo.isReadyForPublish(): Boolean = publishReadinessIssue() == null

/**
 * The route message states the count 5 in plain text, so it must change with
 * MIN_PUBLISH_ROUTE_POINTS.
 */
private fun TripPublishReadinessIssue.legacyPublishReadinessMessage(): String = when (this) {
    TripPublishReadinessIssue.PoiOnlyNeedsValidPoi -> "Vietai publikuoti reikia bent vieno validzio POI."
    TripPublishReadinessIssue.ServerRouteCannotPublishPoiOnly -> "POI-only vietos publikuojamos per atskira vietos publikavimo kelia, ne kaip tuscia kelione."
    TripPublishReadinessIssue.RouteNeedsMinimumPoints -> "Kelionei publikuoti reikia bent 5 validziu marsruto tasku. Irasyk kelione dar karta arba palik kaip juodrasti."
}
