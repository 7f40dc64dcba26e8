package com.example.tripforfun

private const val FEED_PLACE_PAGE_SIZE = 18
private const val FEED_TRIP_PAGE_SIZE = 10
/**
 * Galleries start with 4 previews and grow by 4 per page up to 32, so at most 7 further pages.
 */
internal const val FEED_TRIP_GALLERY_INITIAL_PREVIEW_COUNT = 4
private const val FEED_TRIP_GALLERY_MAX_PREVIEW_COUNT = 32
internal const val FEED_TRIP_GALLERY_PREVIEW_PAGE_SIZE = 4
private const val FEED_DIAGNOSTIC_STACK_LIMIT = 32_000
/**
 * Ten minutes.
 */
private const val FEED_DIAGNOSTIC_THROTTLE_MS = 10 * 60 * 1000L
private const val PASSIVE_REFRESH_COOLDOWN_MS = 60_000L

/**
 * An unknown type name makes valueOf throw, which counts as no match, so such trips are dropped
 * whenever a type filter is set.
 */
private fun List<PendingFeedTrip>.filterPendingTripsByType(
    tripType: TripType?,
    query: String = ""
): List<PendingFeedTrip> = this
    .filter { trip ->
        tripType == null ||
            runCatching { TripType.valueOf(trip.preview.tripType) == tripType }.getOrDefault(false)
    }
    .filter { trip -> trip.preview.matchesFeedSearch(query) }

/**
 * Blank URLs are dropped before deduplication, and distinctBy keeps the first photo of each key.
 */
internal fun List<RemotePoi>.normalizeFeedGalleryPhotos(): List<RemotePoi> =
    this
        .filter { !it.imageUrl.isNullOrBlank() }
        // Photos without an id are deduplicated by order, timestamp and URL.
        .distinctBy { photo ->
            photo.id ?: "${photo.orderIndex}-${photo.timestamp}-${photo.imageUrl}"
        }

/**
 * Negative counts are clamped to zero, and the other social fields are copied unchanged.
 */
private fun RemoteTripSummary.feedSocialFromCompatibility(): FeedSocialDto =
    social.copy(
        commentCount = social.commentCount.coerceAtLeast(0),
        likeCount = social.likeCount.coerceAtLeast(0),
        saveCount = social.saveCount.coerceAtLeast(0),
        recommendationCount = social.recommendationCount.coerceAtLeast(0),
        verifiedVisitCount = social.verifiedVisitCount.coerceAtLeast(0)
    )

private fun RemoteTrip?.feedSaveRouteDiagnostics(): Map<String, String> {
    // A missing trip yields only this key. Otherwise every key is present, with absent values as
    // empty strings.
    val trip = this ?: return mapOf("detailLoaded" to "false")
    val renderable = trip.renderableTrackPoints()
    return buildMap {
        put("detailLoaded", "true")
        put("routeGeometryPresent", (trip.routeGeometry != null).toString())
        put("routeGeometryExactPointCount", trip.routeGeometry?.exact2D?.pointCount?.toString().orEmpty())
        put("routeActivityPresent", (trip.routeActivity != null).toString())
        put("routeActivityPointCount", trip.routeActivity?.pc?.toString().orEmpty())
        put("routeActivitySpeedSegmentCount", trip.routeActivity?.sp?.size?.toString().orEmpty())
        put("trackDataCount", trip.trackData.size.toString())
        put("renderablePointCount", renderable.size.toString())
        put("validRenderablePointCount", renderable.count { point -> point.hasValidCoordinates() }.toString())
        put("poiCount", trip.pois.size.toString())
    }
}

/**
 * Returns null for an empty gallery, because coerceIn would throw on the empty range 0..-1. With 5
 * photos, 7 becomes 4 and -1 becomes 0.
 */
internal fun safeFeedGalleryInitialIndex(initialIndex: Int, photoCount: Int): Int? =
    if (photoCount <= 0) null else initialIndex.coerceIn(0, photoCount - 1)

// Range/coercion failures are reported as a details-sent message wrapping the fallback.
private fun Throwable?.feedPlanToastMessage(fallback: FeedMessage): FeedMessage =
    if (this?.message?.trim().orEmpty().let { detail ->
            detail.contains("Cannot coerce value", ignoreCase = true) ||
                detail.contains("empty range", ignoreCase = true)
        }) {
        // Only messages about coercion or empty ranges are wrapped. A null throwable or any other
        // message gives the bare fallback.
        FeedMessage.DetailsSent(fallback)
    } else {
        fallback
    }

private fun RemoteTripSummary.matchesFeedSearch(query: String): Boolean {
    // Every whitespace-separated term must appear somewhere in the text, in any order and case. A
    // blank query matches everything.
    val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
    if (terms.isEmpty()) return true
    val text = buildString {
        append(title).append(' ')
        append(tripType).append(' ')
        username?.let { append(it).append(' ') }
        author?.displayName?.let { append(it).append(' ') }
        author?.userId?.let { append(it).append(' ') }
        previewPois.forEach { poi ->
            append(poi.title.orEmpty()).append(' ')
            append(poi.note.orEmpty()).append(' ')
            append(poi.type).append(' ')
        }
    }.lowercase()
    return terms.all { text.contains(it) }
}

private fun RemoteTripSummary.hasFeedPhoto(): Boolean =
    !previewImageUrl.isNullOrBlank() ||
        previewPois.any { !it.imageUrl.isNullOrBlank() }

/**
 * Worked example: 3 valid route points (4) + 10 POIs clamped to 8 (16) + a photo (3) + positive
 * distance (1) = 24, the highest possible score. Route points count only from two upward.
 */
private fun RemoteTripSummary.feedUsefulnessScore(): Int {
    val renderableRoutePoints = renderableTrackPreviewPoints().count { it.hasValidCoordinates() }
    val routeScore = if (renderableRoutePoints >= 2) 4 else 0
    val pointOfInterestScore = poiCount.coerceIn(0, 8) * 2
    val photoScore = if (hasFeedPhoto()) 3 else 0
    val distanceScore = if (distanceMeters > 0.0) 1 else 0
    return routeScore + pointOfInterestScore + photoScore + distanceScore
}

private fun RemoteTripSummary.feedCategories(): List<PublicPlaceCategory> {
    val text = buildString {
        append(title).append(' ')
        append(tripType).append(' ')
        username?.let { append(it).append(' ') }
        previewPois.forEach { poi ->
            append(poi.title.orEmpty()).append(' ')
            append(poi.note.orEmpty()).append(' ')
            append(poi.type).append(' ')
        }
    }
    // OTHER is returned only when no specific category matches.
    return PublicPlaceCategory.entries
        .filterNot { it == PublicPlaceCategory.OTHER }
        .filter { it.matches(text) }
        .ifEmpty { listOf(PublicPlaceCategory.OTHER) }
}

private fun RemoteTripSummary.distanceFrom(location: FeedUserLocation?): Double? {
    val point = feedRepresentativePoint() ?: return null
    val user = location ?: return null
    return MapProcessing.haversineDistance(user.lat, user.lon, point.lat, point.lon)
}

private fun RemoteTripSummary.feedRepresentativePoint(): GeoPoint? =
    representativeGeoPoint()

private fun List<RemoteTripSummary>.filterRemoteTrips(
    tripType: TripType?,
    categories: Set<PublicPlaceCategory>,
    distanceFilter: PublicPlaceDistanceFilter,
    sort: PublicPlaceSort,
    onlyWithPhotos: Boolean,
    query: String,
    location: FeedUserLocation?
): List<RemoteTripSummary> = this
    .asSequence()
    .filter { trip -> trip.matchesFeedSearch(query) }
    .filter { trip ->
        tripType == null ||
            runCatching { TripType.valueOf(trip.tripType) == tripType }.getOrDefault(false)
    }
    .filter { trip ->
        categories.isEmpty() || trip.feedCategories().any { it in categories }
    }
    .filter { trip -> !onlyWithPhotos || trip.hasFeedPhoto() }
    .filter { trip ->
        // Trips without a known distance are kept.
        val maxDistance = distanceFilter.maxMeters ?: return@filter true
        // Null when either the user location or the trip's representative point is unknown, so
        // such trips pass the filter.
        val distance = trip.distanceFrom(location)
        distance == null || distance <= maxDistance
    }
    .toList()
    .let { filtered ->
        when (sort) {
            PublicPlaceSort.NEWEST -> filtered.sortedByDescending { it.startTime }
            // Trips without server ranking fall back to the local usefulness score, so both kinds
            // share one descending order.
            PublicPlaceSort.POPULAR -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { it.feedRanking?.finalScore ?: it.feedUsefulnessScore().toDouble() }
                    .thenByDescending { it.startTime }
            )
            PublicPlaceSort.RECOMMENDED -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { it.feedRanking?.trustScore ?: it.social.recommendationCount.toDouble() }
                    .thenByDescending { it.social.recommendationCount }
                    .thenByDescending { it.startTime }
            )
            PublicPlaceSort.VERIFIED -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { it.social.verifiedVisitCount }
                    .thenByDescending { it.feedRanking?.trustScore ?: 0.0 }
                    .thenByDescending { it.startTime }
            )
            PublicPlaceSort.MOST_SAVED -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { trip -> trip.feedUsefulnessScore() }
                    .thenByDescending { trip -> trip.startTime }
            )
            // Trips with no computable distance sort after every measured trip, with newest first
            // among them.
            PublicPlaceSort.NEAREST -> filtered.sortedWith(
                compareBy<RemoteTripSummary> { trip -> trip.distanceFrom(location) ?: Double.MAX_VALUE }
                    .thenByDescending { it.startTime }
            )
        }
    }

private fun PublicPlaceSort.usesServerFeedSort(): Boolean =
    this == PublicPlaceSort.POPULAR ||
        this == PublicPlaceSort.RECOMMENDED ||
        this == PublicPlaceSort.VERIFIED

private fun List<PublicPlaceFeedItem>.withDistanceFrom(location: FeedUserLocation?): List<PublicPlaceFeedItem> {
    // Without a location the list is returned as is, so any earlier distances are kept.
    if (location == null) return this
    return map { item ->
        item.copy(
            distanceMetersFromUser = MapProcessing.haversineDistance(
                location.lat,
                location.lon,
                item.lat,
                item.lon
            )
        )
    }
}

private fun List<PublicPlaceFeedItem>.filterPublicPlaces(
    query: String,
    categories: Set<PublicPlaceCategory>,
    distanceFilter: PublicPlaceDistanceFilter,
    sort: PublicPlaceSort,
    onlyWithPhotos: Boolean,
    onlyWithCollections: Boolean
): List<PublicPlaceFeedItem> = this
    .asSequence()
    .filter { item -> item.matchesSearch(query) }
    .filter { item -> item.matchesCategories(categories) }
    .filter { item -> item.matchesDistance(distanceFilter) }
    .filter { item -> !onlyWithPhotos || item.hasPhoto }
    .filter { item -> !onlyWithCollections || item.collectionCount > 0 }
    .toList()
    .let { filtered ->
        when (sort) {
            PublicPlaceSort.NEWEST -> filtered.sortedByDescending { it.createdAtMillis }
            PublicPlaceSort.POPULAR -> filtered.sortedWith(
                compareByDescending<PublicPlaceFeedItem> { item -> item.savedCount + item.collectionCount }
                    .thenByDescending { item -> item.createdAtMillis }
            )
            PublicPlaceSort.RECOMMENDED -> filtered.sortedWith(
                compareByDescending<PublicPlaceFeedItem> { item -> item.social.recommendationCount }
                    .thenByDescending { item -> item.createdAtMillis }
            )
            PublicPlaceSort.VERIFIED -> filtered.sortedWith(
                compareByDescending<PublicPlaceFeedItem> { item -> item.social.verifiedVisitCount }
                    .thenByDescending { item -> item.createdAtMillis }
            )
            PublicPlaceSort.MOST_SAVED -> filtered.sortedWith(
                compareByDescending<PublicPlaceFeedItem> { item -> item.savedCount }
                    .thenByDescending { item -> item.createdAtMillis }
            )
            // Items whose distance was never filled in, for example with no user location, sort
            // last.
            PublicPlaceSort.NEAREST -> filtered.sortedWith(
                compareBy<PublicPlaceFeedItem> { item -> item.distanceMetersFromUser ?: Double.MAX_VALUE }
                    .thenByDescending { item -> item.createdAtMillis }
            )
        }
    }
