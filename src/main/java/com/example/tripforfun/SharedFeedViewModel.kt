/*
 * Connects the shared feed screen to a FlowMVI container and supplies the list helpers that shape
 * feed data. The view model keeps no state of its own: it exposes the container's states and turns
 * each UI call into one SharedFeedIntent, so ordering and side effects are decided by the
 * container. The top-level helpers return new lists: trips and places go through search, type,
 * category, photo and distance filters, then one sort chosen by PublicPlaceSort, with a
 * newest-first tie-break. Other helpers dedupe gallery photos, clamp a gallery index, clamp social
 * counts and build route diagnostics as strings.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import pro.respawn.flowmvi.android.ContainerViewModel

/**
 * Every public method below only wraps its arguments in one SharedFeedIntent and passes it to
 * intent(), so how and in what order the calls take effect is decided by the container's handling
 * of those intents.
 */
internal class SharedFeedViewModel(
    container: SharedFeedContainer,
) : ContainerViewModel<SharedFeedContainer, SharedFeedUiState, SharedFeedIntent, SharedFeedAction>(container) {
    /**
     * Gives the UI the container's state flow, so screens collect state from here and never read
     * the container directly.
     */
    val uiState: StateFlow<SharedFeedUiState> = states

    /**
     * showSpinner defaults to true; onResume sends its own Resumed intent rather than a Refresh,
     * so the container decides whether a resume should reload at all.
     */
    fun refresh(showSpinner: Boolean = true) = intent(SharedFeedIntent.Refresh(showSpinner))
    fun onResume() = intent(SharedFeedIntent.Resumed)
    fun selectContentTab(tab: FeedContentTab) = intent(SharedFeedIntent.SelectContentTab(tab))
    fun selectAudienceScope(scope: FeedAudienceScope) = intent(SharedFeedIntent.SelectAudienceScope(scope))
    fun loadMoreTrips() = intent(SharedFeedIntent.LoadMoreTrips)
    fun loadMorePlaces() = intent(SharedFeedIntent.LoadMorePlaces)
    fun selectTripTypeFilter(tripType: TripType?) = intent(SharedFeedIntent.SelectTripTypeFilter(tripType))
    fun selectTripsViewMode(mode: PlacesViewMode) = intent(SharedFeedIntent.SelectTripsViewMode(mode))
    fun selectMapTrip(tripId: String?) = intent(SharedFeedIntent.SelectMapTrip(tripId))
    fun toggleTripCategory(category: PublicPlaceCategory) = intent(SharedFeedIntent.ToggleTripCategory(category))
    fun selectTripDistanceFilter(filter: PublicPlaceDistanceFilter) = intent(SharedFeedIntent.SelectTripDistanceFilter(filter))
    fun selectTripSort(sort: PublicPlaceSort) = intent(SharedFeedIntent.SelectTripSort(sort))
    fun toggleTripsOnlyWithPhotos(enabled: Boolean) = intent(SharedFeedIntent.ToggleTripsOnlyWithPhotos(enabled))
    fun updateTripsSearchQuery(value: String) = intent(SharedFeedIntent.UpdateTripsSearchQuery(value))
    fun updatePlacesSearchQuery(value: String) = intent(SharedFeedIntent.UpdatePlacesSearchQuery(value))
    fun togglePlaceCategory(category: PublicPlaceCategory) = intent(SharedFeedIntent.TogglePlaceCategory(category))
    fun selectPlaceDistanceFilter(filter: PublicPlaceDistanceFilter) = intent(SharedFeedIntent.SelectPlaceDistanceFilter(filter))
    fun selectPlaceSort(sort: PublicPlaceSort) = intent(SharedFeedIntent.SelectPlaceSort(sort))
    /**
     * The target tab and the pending distance filter and sort are sent along with the grant
     * result, and either of the last two may be null, so the container can apply the choice that
     * asked for location once the answer arrives.
     */
    fun onPlaceLocationPermissionResult(
        targetTab: FeedContentTab,
        distanceFilter: PublicPlaceDistanceFilter?,
        sort: PublicPlaceSort?,
        granted: Boolean,
    ) = intent(
        SharedFeedIntent.PlaceLocationPermissionResult(targetTab, distanceFilter, sort, granted),
    )
    fun togglePlacesOnlyWithPhotos(enabled: Boolean) = intent(SharedFeedIntent.TogglePlacesOnlyWithPhotos(enabled))
    fun togglePlacesOnlyWithCollections(enabled: Boolean) = intent(SharedFeedIntent.TogglePlacesOnlyWithCollections(enabled))
    fun selectPlacesViewMode(mode: PlacesViewMode) = intent(SharedFeedIntent.SelectPlacesViewMode(mode))
    fun openPlaceDetail(placeId: String) = intent(SharedFeedIntent.OpenPlaceDetail(placeId))
    fun closePlaceDetail() = intent(SharedFeedIntent.ClosePlaceDetail)
    fun selectMapPlace(placeId: String?) = intent(SharedFeedIntent.SelectMapPlace(placeId))
    fun retryPendingTrip(tripId: String) = intent(SharedFeedIntent.RetryPendingTrip(tripId))
    fun cancelPendingTrip(tripId: String) = intent(SharedFeedIntent.CancelPendingTrip(tripId))
    fun deleteOwnTrip(tripId: String) = intent(SharedFeedIntent.DeleteOwnTrip(tripId))
    fun toggleTripLike(tripId: String) = intent(SharedFeedIntent.ToggleTripLike(tripId))
    fun toggleTripSave(tripId: String) = intent(SharedFeedIntent.ToggleTripSave(tripId))
    fun toggleTripRecommend(tripId: String) = intent(SharedFeedIntent.ToggleTripRecommend(tripId))
    fun toggleTripVerifiedVisit(tripId: String) = intent(SharedFeedIntent.ToggleTripVerifiedVisit(tripId))
    fun showTripLikeUsers(tripId: String) = intent(SharedFeedIntent.ShowTripLikeUsers(tripId))
    fun dismissTripLikeUsers() = intent(SharedFeedIntent.DismissTripLikeUsers)
    fun openTripComments(tripId: String) = intent(SharedFeedIntent.OpenTripComments(tripId))
    fun dismissTripComments() = intent(SharedFeedIntent.DismissTripComments)
    fun updateCommentDraft(value: String) = intent(SharedFeedIntent.UpdateCommentDraft(value))
    fun submitComment() = intent(SharedFeedIntent.SubmitComment)
    fun deleteComment(commentId: String) = intent(SharedFeedIntent.DeleteComment(commentId))
    fun loadMoreComments() = intent(SharedFeedIntent.LoadMoreComments)
    fun applyTripSocial(tripId: String, social: FeedSocialDto) =
        intent(SharedFeedIntent.ApplyTripSocial(tripId, social))
    /**
     * Takes the photos directly, while openTripGallery sends only a trip id and leaves the
     * container to find that trip's photos.
     */
    fun openGallery(title: String, photos: List<RemotePoi>, initialIndex: Int) =
        intent(SharedFeedIntent.OpenGallery(title, photos, initialIndex))
    fun openTripGallery(tripId: String, title: String, initialIndex: Int = 0) =
        intent(SharedFeedIntent.OpenTripGallery(tripId, title, initialIndex))
    /**
     * The default minPhotoCount of 4 equals FEED_TRIP_GALLERY_INITIAL_PREVIEW_COUNT.
     */
    fun loadTripGalleryPreview(tripId: String, minPhotoCount: Int = 4) =
        intent(SharedFeedIntent.LoadTripGalleryPreview(tripId, minPhotoCount))
    fun closeGallery() = intent(SharedFeedIntent.CloseGallery)
    fun showSyncError(failure: TripSyncFailure) = intent(SharedFeedIntent.ShowSyncError(failure))
    fun dismissSyncError() = intent(SharedFeedIntent.DismissSyncError)
    fun saveToBuilder(tripId: String) = intent(SharedFeedIntent.SaveToBuilder(tripId))
    fun savePlaceToBuilder(placeId: String) = intent(SharedFeedIntent.SavePlaceToBuilder(placeId))
    fun savePlaceToMyPlaces(placeId: String) = intent(SharedFeedIntent.SavePlaceToMyPlaces(placeId))

    /**
     * create ignores modelClass and builds a SharedFeedViewModel for any request.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
            // Uses the application context rather than the given one, so the container never keeps
            // a reference to a shorter-lived Activity or Fragment context.
            val appContext = context.applicationContext
            @Suppress("UNCHECKED_CAST")
            return SharedFeedViewModel(SharedFeedContainer(appContext)) as T
        }
    }
}

private const val FEED_PLACE_PAGE_SIZE = 18
private const val FEED_TRIP_PAGE_SIZE = 10
internal const val FEED_TRIP_GALLERY_INITIAL_PREVIEW_COUNT = 4
private const val FEED_TRIP_GALLERY_MAX_PREVIEW_COUNT = 32
internal const val FEED_TRIP_GALLERY_PREVIEW_PAGE_SIZE = 4
private const val FEED_DIAGNOSTIC_STACK_LIMIT = 32_000
/**
 * 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
 */
private const val FEED_DIAGNOSTIC_THROTTLE_MS = 10 * 60 * 1000L
/**
 * 60,000 ms, which is one minute.
 */
private const val PASSIVE_REFRESH_COOLDOWN_MS = 60_000L

/**
 * A null tripType keeps every pending trip. Otherwise the preview's tripType string is parsed with
 * TripType.valueOf, and a name it does not know throws; runCatching turns that into false, so such
 * trips are dropped whenever a type is selected. The default empty query keeps all, since
 * matchesFeedSearch returns true when there are no terms.
 */
internal fun List<PendingFeedTrip>.filterPendingTripsByType(
    tripType: TripType?,
    query: String = ""
): List<PendingFeedTrip> = this
    .filter { trip ->
        tripType == null ||
            runCatching { TripType.valueOf(trip.preview.tripType) == tripType }.getOrDefault(false)
    }
    .filter { trip -> trip.preview.matchesFeedSearch(query) }

/**
 * Photos with a null or blank imageUrl are dropped first. distinctBy keeps the first photo for
 * each key and preserves order, so a later duplicate is the one removed.
 */
internal fun List<RemotePoi>.normalizeFeedGalleryPhotos(): List<RemotePoi> =
    this
        .filter { !it.imageUrl.isNullOrBlank() }
        // Photos without an id are deduplicated by order, timestamp and URL.
        .distinctBy { photo ->
            photo.id ?: "${photo.orderIndex}-${photo.timestamp}-${photo.imageUrl}"
        }

/**
 * Clamps each of the five counters to zero or more, so a likeCount of -3 becomes 0. All other
 * fields of social are carried over by copy.
 */
internal fun RemoteTripSummary.feedSocialFromCompatibility(): FeedSocialDto =
    social.copy(
        commentCount = social.commentCount.coerceAtLeast(0),
        likeCount = social.likeCount.coerceAtLeast(0),
        saveCount = social.saveCount.coerceAtLeast(0),
        recommendationCount = social.recommendationCount.coerceAtLeast(0),
        verifiedVisitCount = social.verifiedVisitCount.coerceAtLeast(0)
    )

/**
 * A null trip gives the single entry detailLoaded=false. Otherwise every value is a string, and a
 * nested count whose parent is null becomes an empty string rather than "0". renderable is
 * computed once, and validRenderablePointCount is never larger than renderablePointCount.
 */
internal fun RemoteTrip?.feedSaveRouteDiagnostics(): Map<String, String> {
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
 * Returns null when there are no photos, because coerceIn(0, -1) would throw on an empty range.
 * Otherwise the index is clamped, so 7 with 5 photos gives 4 and -2 gives 0.
 */
internal fun safeFeedGalleryInitialIndex(initialIndex: Int, photoCount: Int): Int? =
    if (photoCount <= 0) null else initialIndex.coerceIn(0, photoCount - 1)

// Range/coercion failures are reported as a details-sent message wrapping the fallback.
internal fun Throwable?.feedPlanToastMessage(fallback: FeedMessage): FeedMessage =
    if (this?.message?.trim().orEmpty().let { detail ->
            detail.contains("Cannot coerce value", ignoreCase = true) ||
                detail.contains("empty range", ignoreCase = true)
        }) {
        // The check ignores case, so a trimmed message containing "EMPTY RANGE" also wraps the
        // fallback.
        FeedMessage.DetailsSent(fallback)
    } else {
        // A null throwable or null message becomes an empty string, which matches neither phrase,
        // so the fallback comes back unchanged.
        fallback
    }

/**
 * The query is lowercased and split on runs of whitespace, and every term must occur as a
 * substring somewhere in the joined text. For example, "lake hike" matches a trip titled "Hike"
 * that has a POI note "Lake view". A blank query matches every trip. Null author fields are
 * skipped, and null POI titles or notes add nothing.
 */
private fun RemoteTripSummary.matchesFeedSearch(query: String): Boolean {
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

/**
 * A trip counts as having a photo if it has a non-blank preview image, or if any preview POI has a
 * non-blank image URL.
 */
private fun RemoteTripSummary.hasFeedPhoto(): Boolean =
    !previewImageUrl.isNullOrBlank() ||
        previewPois.any { !it.imageUrl.isNullOrBlank() }

/**
 * Worked example: 3 valid route points give 4; poiCount 12 is clamped to 8 and gives 16; a photo
 * gives 3; a distance of 0.0 gives 0; the total is 23. The largest possible score is 24, and a
 * negative poiCount counts as 0.
 */
private fun RemoteTripSummary.feedUsefulnessScore(): Int {
    val renderableRoutePoints = renderableTrackPreviewPoints().count { it.hasValidCoordinates() }
    val routeScore = if (renderableRoutePoints >= 2) 4 else 0
    val pointOfInterestScore = poiCount.coerceIn(0, 8) * 2
    val photoScore = if (hasFeedPhoto()) 3 else 0
    val distanceScore = if (distanceMeters > 0.0) 1 else 0
    return routeScore + pointOfInterestScore + photoScore + distanceScore
}

/**
 * Unlike the search text, this text is not lowercased and leaves out author fields. OTHER is
 * returned only when no other category's matches accepts the text, so the list is never empty.
 */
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
    return PublicPlaceCategory.entries
        .filterNot { it == PublicPlaceCategory.OTHER }
        .filter { it.matches(text) }
        .ifEmpty { listOf(PublicPlaceCategory.OTHER) }
}

/**
 * Returns null when the trip has no representative point or when no user location is known.
 */
private fun RemoteTripSummary.distanceFrom(location: FeedUserLocation?): Double? {
    val point = feedRepresentativePoint() ?: return null
    val user = location ?: return null
    return MapProcessing.haversineDistance(user.lat, user.lon, point.lat, point.lon)
}

private fun RemoteTripSummary.feedRepresentativePoint(): GeoPoint? =
    representativeGeoPoint()

/**
 * Runs the filters lazily as a sequence, collects the result, and then sorts it once. An empty
 * categories set turns the category filter off, and a trip whose type name TripType does not know
 * is dropped whenever a type is chosen.
 */
internal fun List<RemoteTripSummary>.filterRemoteTrips(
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
        // With a null location every distance is null, so a trip with a maxMeters filter still
        // passes.
        val distance = trip.distanceFrom(location)
        distance == null || distance <= maxDistance
    }
    .toList()
    .let { filtered ->
        when (sort) {
            // Sorts by startTime, newest first.
            PublicPlaceSort.NEWEST -> filtered.sortedByDescending { it.startTime }
            // Uses the server's finalScore when feedRanking is present, and otherwise the local
            // usefulness score as a Double, so ranked and unranked trips are compared on one
            // scale. Ties go to the newer trip.
            PublicPlaceSort.POPULAR -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { it.feedRanking?.finalScore ?: it.feedUsefulnessScore().toDouble() }
                    .thenByDescending { it.startTime }
            )
            // Uses the server's trustScore when present, and otherwise the recommendation count,
            // then breaks ties by recommendation count and then by newest.
            PublicPlaceSort.RECOMMENDED -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { it.feedRanking?.trustScore ?: it.social.recommendationCount.toDouble() }
                    .thenByDescending { it.social.recommendationCount }
                    .thenByDescending { it.startTime }
            )
            // Verified visit count decides first, and a missing trustScore counts as 0.0 in the
            // tie-break.
            PublicPlaceSort.VERIFIED -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { it.social.verifiedVisitCount }
                    .thenByDescending { it.feedRanking?.trustScore ?: 0.0 }
                    .thenByDescending { it.startTime }
            )
            // Orders trips by feedUsefulnessScore and then by newest; saveCount is not read here.
            PublicPlaceSort.MOST_SAVED -> filtered.sortedWith(
                compareByDescending<RemoteTripSummary> { trip -> trip.feedUsefulnessScore() }
                    .thenByDescending { trip -> trip.startTime }
            )
            // An unknown distance becomes Double.MAX_VALUE and sorts last. With no location every
            // key is equal, so the stable sort leaves the order newest first.
            PublicPlaceSort.NEAREST -> filtered.sortedWith(
                compareBy<RemoteTripSummary> { trip -> trip.distanceFrom(location) ?: Double.MAX_VALUE }
                    .thenByDescending { it.startTime }
            )
        }
    }

/**
 * True for exactly the three sorts whose trip comparators above read feedRanking scores.
 */
internal fun PublicPlaceSort.usesServerFeedSort(): Boolean =
    this == PublicPlaceSort.POPULAR ||
        this == PublicPlaceSort.RECOMMENDED ||
        this == PublicPlaceSort.VERIFIED

/**
 * A null location returns the same list, keeping any distances already set. Otherwise each item's
 * distance is recomputed through copy.
 */
internal fun List<PublicPlaceFeedItem>.withDistanceFrom(location: FeedUserLocation?): List<PublicPlaceFeedItem> {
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

/**
 * Search, category and distance checks are delegated to the item's own match functions. NEAREST
 * reads distanceMetersFromUser, so items need withDistanceFrom applied first to sort by the
 * current location.
 */
internal fun List<PublicPlaceFeedItem>.filterPublicPlaces(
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
            // Saves and collections are summed: 5 saves and 2 collections give 7, which ranks
            // above 6 saves and 0 collections.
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
            // Unlike the trip sort, this reads savedCount alone.
            PublicPlaceSort.MOST_SAVED -> filtered.sortedWith(
                compareByDescending<PublicPlaceFeedItem> { item -> item.savedCount }
                    .thenByDescending { item -> item.createdAtMillis }
            )
            // Items with no distance sort last, with ties going to the newest.
            PublicPlaceSort.NEAREST -> filtered.sortedWith(
                compareBy<PublicPlaceFeedItem> { item -> item.distanceMetersFromUser ?: Double.MAX_VALUE }
                    .thenByDescending { item -> item.createdAtMillis }
            )
        }
    }
