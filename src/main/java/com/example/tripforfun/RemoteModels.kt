/*
 * Converts trips between the app's local models (TripInfo, PoiPoint, GeoPoint) and the remote
 * DTOs, and picks which points to draw for a route. On the way out, POIs are sorted by orderIndex
 * and renumbered by position, and enum fields are sent as their names. On the way in, POIs with
 * bad coordinates are dropped, unknown enum names fall back to defaults, and route points come
 * from a chain that tries validated geometry, then a lenient decode, then the raw track data.
 * Summaries and detail rows are turned into RemoteTrip, and feed social data is merged in by copy.
 */
package com.example.tripforfun

/**
 * Uses the trimmed title if it is not blank, otherwise the first line of the trimmed note,
 * otherwise null; e.g. title "  " and note "Lake view\nnice" give "Lake view".
 */
private fun PoiPoint.toRemotePoiTitle(): String? {
    title?.trim()?.takeIf { it.isNotBlank() }?.let { return it }

    return note
        .trim()
        .takeIf { it.isNotBlank() }
        ?.lineSequence()
        ?.firstOrNull()
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

/**
 * The given orderIndex replaces the POI's own value, so the remote order is the POI's position
 * after sorting. A photoUri that does not start with "http" is not sent as imageUrl.
 */
private fun PoiPoint.toRemotePoi(orderIndex: Int): RemotePoi =
    RemotePoi(
        id = remoteId,
        title = toRemotePoiTitle(),
        note = note,
        type = type,
        lat = lat,
        lon = lon,
        imageUrl = photoUri?.takeIf { it.startsWith("http") },
        orderIndex = orderIndex,
        triggerRadiusMeters = triggerRadiusMeters,
        altitudeMeters = altitudeMeters,
        timestamp = timestamp
    )

fun TripInfo.toRemoteTrip(
    userId: String,
    stats: TripStatistics
): RemoteTrip {
    // sortedBy is stable and mapIndexed renumbers, so orderIndex values 5, 2, 9 are sent as 0, 1,
    // 2 in the order 2, 5, 9.
    val orderedPois = pois.sortedBy { it.orderIndex }

    return RemoteTrip(
        id = id,
        userId = userId,
        title = title,
        startTime = startTime,
        endTime = endTime,
        status = status,
        displayMode = displayMode.name,
        tripType = tripType.name,
        trackData = trackPoints.map {
            RemoteTrackPoint(
                lat = it.lat,
                lon = it.lon,
                timestamp = it.timestamp
            )
        },
        routeGeometry = trackPoints.toRouteGeometryBundleDto(),
        routeActivity = trackPoints.toRouteActivityDto(),
        pois = orderedPois.mapIndexed { index, poi -> poi.toRemotePoi(index) },
        isPublic = true,
        distanceMeters = stats.totalDistanceMeters,
        durationMillis = stats.durationMillis,
        avgSpeedKmh = stats.averageSpeedKmh,
        coverPhotoUri = coverPhotoUri?.publicPhotoUrlOrNull()
    )
}

/**
 * Builds the same data as toRemoteTrip but leaves out userId, route geometry, route activity and
 * the cover photo, and adds username with parentTripId set to null.
 */
fun TripInfo.toPublishTripWithPoisParams(
    stats: TripStatistics,
    username: String? = null
): PublishTripWithPoisParams {
    val orderedPois = pois.sortedBy { it.orderIndex }
    return PublishTripWithPoisParams(
        tripId = id,
        title = title,
        startTime = startTime,
        endTime = endTime,
        status = status,
        displayMode = displayMode.name,
        tripType = tripType.name,
        trackData = trackPoints.map {
            RemoteTrackPoint(
                lat = it.lat,
                lon = it.lon,
                timestamp = it.timestamp
            )
        },
        pois = orderedPois.mapIndexed { index, poi -> poi.toRemotePoi(index) },
        isPublic = true,
        distanceMeters = stats.totalDistanceMeters,
        durationMillis = stats.durationMillis,
        avgSpeedKmh = stats.averageSpeedKmh,
        username = username,
        parentTripId = null
    )
}

/**
 * When preferTimedTrackData is true, the raw timed track is used if its timing is usable;
 * otherwise the geometry fallback chain in renderableTrackPoints is used.
 */
fun RemoteTrip.toTripInfo(
    preferTimedTrackData: Boolean = false
): TripInfo {
    // Invalid POIs are removed before sorting, and the remote orderIndex is kept rather than
    // renumbered.
    val orderedPois = pois
        .filter { it.hasValidCoordinates() }
        .sortedBy { it.orderIndex }
    val routePoints = if (preferTimedTrackData) {
        renderableTimedTrackPoints()
    } else {
        renderableTrackPoints()
    }

    // A null id becomes an empty string. valueOf throws on an unknown name, so runCatching turns
    // such names into FULL_TRACK and BY_CAR.
    return TripInfo(
        id = id.orEmpty(),
        title = title,
        startTime = startTime,
        endTime = endTime,
        status = status,
        coverPhotoUri = coverPhotoUri?.takeIf { it.startsWith("http") },
        displayMode = runCatching { DisplayMode.valueOf(displayMode) }
            .getOrDefault(DisplayMode.FULL_TRACK),
        tripType = runCatching { TripType.valueOf(tripType) }
            .getOrDefault(TripType.BY_CAR),
        trackPoints = routePoints,
        pois = orderedPois.map {
            // A null note becomes "", and only image URLs starting with "http" become photoUri.
            PoiPoint(
                lat = it.lat,
                lon = it.lon,
                type = it.type,
                note = it.note.orEmpty(),
                timestamp = it.timestamp,
                orderIndex = it.orderIndex,
                triggerRadiusMeters = it.triggerRadiusMeters,
                photoUri = it.imageUrl?.takeIf { value -> value.startsWith("http") },
                remoteId = it.id,
                title = it.title,
                altitudeMeters = it.altitudeMeters
            )
        }
    )
}


/**
 * A summary has no user, so userId is empty. The track and POIs come from the preview data, so the
 * resulting trip holds the preview shape, not the full track.
 */
fun RemoteTripSummary.toRemoteTrip(): RemoteTrip =
    RemoteTrip(
        id = id,
        userId = "",
        title = title,
        startTime = startTime,
        tripType = tripType,
        trackData = renderableTrackPreviewPoints().map { it.toRemoteTrackPoint() },
        pois = previewPois.sortedBy { it.orderIndex },
        isPublic = true,
        distanceMeters = distanceMeters,
        durationMillis = durationMillis,
        avgSpeedKmh = avgSpeedKmh,
        username = username,
        coverPhotoUri = previewImageUrl?.takeIf { it.startsWith("http") },
        author = author,
        createdAt = createdAt,
        likeCount = likeCount,
        likedByCurrentUser = likedByCurrentUser,
        social = social
    )

/**
 * All three social fields are taken from the same DTO so that the counts and the like flag agree
 * with social.
 */
fun RemoteTripSummary.withFeedSocial(social: FeedSocialDto): RemoteTripSummary =
    copy(
        likeCount = social.likeCount,
        likedByCurrentUser = social.likedByCurrentUser,
        social = social
    )

fun RemoteTrip.withFeedSocial(social: FeedSocialDto): RemoteTrip =
    copy(
        likeCount = social.likeCount,
        likedByCurrentUser = social.likedByCurrentUser,
        social = social
    )

/**
 * The POIs are passed in separately and sorted here. Geometry that fails validOrNull becomes null.
 */
fun RemoteTripDetailRow.toRemoteTrip(
    pois: List<RemotePoi>
): RemoteTrip =
    RemoteTrip(
        id = id,
        userId = userId,
        title = title,
        startTime = startTime,
        endTime = endTime,
        status = status,
        displayMode = displayMode,
        tripType = tripType,
        trackData = trackData,
        routeGeometry = routeGeometry?.validOrNull(),
        routeActivity = run {
            // The point count is the size of the decoded exact shape when it has at least 2
            // points, otherwise the number of valid track points. It is decoded from the
            // unvalidated routeGeometry.
            val routePointCount = routeGeometry
                ?.exact2D
                ?.decodeRenderableRouteShapePoints(
                    expectedKind = RouteGeometryKind.EXACT
                )
                ?.takeIf { it.size >= 2 }
                ?.size
                ?: trackData.toGeoPoints().size
            // routeActivity is kept only if validOrNull accepts it for that point count.
            routeActivity?.validOrNull(routePointCount)
        },
        pois = pois.sortedBy { it.orderIndex },
        isPublic = isPublic,
        distanceMeters = distanceMeters,
        durationMillis = durationMillis,
        avgSpeedKmh = avgSpeedKmh,
        username = username,
        coverPhotoUri = coverPhotoUri?.takeIf { it.startsWith("http") },
        createdAt = createdAt
    )

private fun String.publicPhotoUrlOrNull(): String? =
    trim().takeIf { it.startsWith("http://") || it.startsWith("https://") }

/**
 * Returns the first non-empty result of three sources, in order.
 */
fun RemoteTrip.renderableTrackPoints(): List<GeoPoint> {
    val exactPoints = routeGeometry
        ?.validOrNull()
        ?.exactRoutePoints()
        .orEmpty()
    if (exactPoints.isNotEmpty()) return exactPoints

    val bundledExactPoints = routeGeometry
        ?.exact2D
        ?.decodeRenderableRouteShapePoints(RouteGeometryKind.EXACT)
        .orEmpty()
    if (bundledExactPoints.isNotEmpty()) return bundledExactPoints

    // This is the last resort, and points with invalid coordinates are dropped.
    return trackData.toGeoPoints()
}

/**
 * For timestamps 0, 100, 200, the pair (0, 100) fails because the earlier one must be positive,
 * but (100, 200) passes, so timing is usable. For all zeros, it falls back to the geometry chain.
 */
fun RemoteTrip.renderableTimedTrackPoints(): List<GeoPoint> {
    val timedPoints = trackData
        .toGeoPoints()
        .takeIf { it.hasUsableTiming() }
    if (timedPoints != null) return timedPoints

    return renderableTrackPoints()
}

/**
 * Validated preview geometry first, then a lenient decode of the raw preview shape, then the raw preview
 * points.
 */
fun RemoteTripSummary.renderableTrackPreviewPoints(): List<GeoPoint> {
    val decodedPoints = trackPreviewGeometry
        ?.validOrNull()
        ?.decodeRouteShapePoints()
        .orEmpty()
    if (decodedPoints.isNotEmpty()) return decodedPoints
    val sanitizedFallback = trackPreviewGeometry
        ?.decodeRenderableRouteShapePoints(RouteGeometryKind.PREVIEW)
        .orEmpty()
    if (sanitizedFallback.isNotEmpty()) return sanitizedFallback
    // The raw preview points are still filtered to valid coordinates by toGeoPoints.
    return trackPreview.toGeoPoints()
}

/**
 * Picks the middle of the shape at index size / 2: 5 points give index 2, and 4 points also give
 * index 2.
 */
fun RemoteTripSummary.representativeGeoPoint(): GeoPoint? {
    val shape = renderableTrackPreviewPoints().filter { it.hasValidCoordinates() }
    shape.getOrNull(shape.size / 2)?.let { return it }
    shape.firstOrNull()?.let { return it }

    // With no usable shape, the first POI with valid coordinates is used, keeping its timestamp;
    // null if none.
    val preview = previewPois.firstOrNull { it.hasValidCoordinates() } ?: return null
    return GeoPoint(lat = preview.lat, lon = preview.lon, timestamp = preview.timestamp)
}

/**
 * Points with invalid coordinates are skipped, so the result can be shorter than the input, and
 * order is kept.
 */
fun List<RemoteTrackPoint>.toGeoPoints(): List<GeoPoint> =
    mapNotNull { point ->
        GeoPoint(
            lat = point.lat,
            lon = point.lon,
            timestamp = point.timestamp
        ).takeIf { it.hasValidCoordinates() }
    }

fun GeoPoint.toRemoteTrackPoint(): RemoteTrackPoint =
    RemoteTrackPoint(
        lat = lat,
        lon = lon,
        timestamp = timestamp
    )

// True when at least one consecutive pair has positive, strictly increasing timestamps.
private fun List<GeoPoint>.hasUsableTiming(): Boolean =
    size >= 2 && zipWithNext().any { (from, to) ->
        from.timestamp > 0L && to.timestamp > from.timestamp
    }

/**
 * The same coordinate checks as for GeoPoint, applied to a remote POI before it is mapped.
 */
private fun RemotePoi.hasValidCoordinates(): Boolean =
    isValidLatitude(lat) && isValidLongitude(lon)
