/*
 * Gathers trip-building suggestions from the local Room database, the shared feed and several
 * server discovery endpoints, and turns each source's records into TripArchitectSuggestion values
 * that carry a category, a label, a distance and a basket item. loadSuggestions reads local data
 * first, then the feed under a 1.5 s timeout, then server POIs under an 8 s timeout. It then drops
 * duplicates by basket key or suggestion id, sorts the rest with suggestionComparator and keeps
 * the first 220, falling back to curated suggestions when nothing is left. The other public
 * methods each call one server endpoint and throw TripForFunApiException for a Failure result or a
 * null data source. Top-level helpers map between category enums, build stable ids and rank
 * results.
 */
package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

/**
 * Every dependency defaults to an instance built from the application context, so callers can swap
 * the database, feed repository, remote data sources, locale and clock. A data source left null
 * makes the method that needs it throw with MissingBaseUrl.
 */
class TripArchitectDiscoveryRepository(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val feedRepository: SharedFeedRepository = SharedFeedRepository(context.applicationContext),
    private val poiDiscoveryDataSource: POIDiscoveryRemoteDataSource? = createTripForFunServerPOIDiscoveryDataSource(),
    private val destinationSearchDataSource: DestinationSearchRemoteDataSource? = createTripForFunServerDestinationSearchDataSource(),
    private val routeCorridorPoiDataSource: RouteCorridorPOIDiscoveryRemoteDataSource? =
        createTripForFunServerRouteCorridorPOIDiscoveryDataSource(),
    private val walkChainDataSource: WalkChainDiscoveryRemoteDataSource? =
        createTripForFunServerWalkChainDiscoveryDataSource(),
    private val contentLocaleProvider: () -> String = { currentAppServerContentLanguageTag(context.applicationContext) },
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    // The center or bbox only decides whether server POIs are fetched and how distances are
    // measured. directionQuery never filters results; it only moves text matches to the front when
    // sorting.
    suspend fun loadSuggestions(
        center: GeoPoint?,
        bbox: ServerDiscoveryBoundingBoxDto? = null,
        radiusMeters: Int,
        selectedCategories: Set<TripArchitectContentCategory>,
        directionQuery: String?,
        includeOsm: Boolean,
    ): List<TripArchitectSuggestion> {
        // The clock is read once, so every suggestion built in this call shares the same savedAt
        // value.
        val now = nowProvider()
        // Local reads have no timeout, and a DAO exception here propagates to the caller.
        val local = loadLocalSuggestions(now, center)
        // withTimeoutOrNull returns null when the feed takes longer than 1500 ms, and orEmpty
        // turns that into an empty list, so a slow feed cannot hold up the result.
        val remote = withTimeoutOrNull(1500) {
            loadFeedSuggestions(now, center)
        }.orEmpty()
        // Server POIs need a center or a bbox. With only a bbox, its midpoint is used as the
        // center. Only the 8 s timeout yields an empty list here: a missing data source or a
        // server Failure throws and escapes loadSuggestions.
        val osm = if (includeOsm && (center != null || bbox != null)) {
            withTimeoutOrNull(8000) {
                loadServerPoiSuggestions(
                    center = center ?: bbox?.centerPoint(),
                    bbox = bbox,
                    radiusMeters = radiusMeters,
                    selectedCategories = selectedCategories,
                    now = now,
                )
            }.orEmpty()
        } else {
            emptyList()
        }

        // distinctBy keeps the first occurrence, and the lists are joined local, then feed, then
        // OSM, so for a shared key the local copy wins over the feed and OSM copies. Sorting
        // happens before take, so the 220 kept are the best-ranked ones rather than the first
        // loaded.
        val merged = (local + remote + osm)
            .distinctBy { suggestion ->
                suggestion.basketItem?.basketDedupeKey() ?: suggestion.suggestionId
            }
            .sortedWith(suggestionComparator(center = center, directionQuery = directionQuery))
            .take(220)

        // Curated suggestions appear only when every source returned nothing.
        return merged.ifEmpty { curatedTripArchitectSuggestions() }
    }

    // Returns up to 25 own places, 25 recently saved feed places and 20 trips, in that order,
    // which is also the order the dedupe in loadSuggestions favours.
    private suspend fun loadLocalSuggestions(
        now: Long,
        center: GeoPoint?,
    ): List<TripArchitectSuggestion> {
        val myPlaces = db.myPlaceDao().getAll().take(25).map { it.toArchitectSuggestion(now, center) }
        val savedFeedPlaces = db.savedPublicPlaceDao().getRecent(25).map { it.toArchitectSuggestion(now, center) }
        // The cap of 20 is applied after the status filter, so it counts only trips in the four
        // listed statuses, in the order getAllTrips returns them.
        val localTrips = db.tripDao().getAllTrips()
            .filter { trip ->
                trip.status == "public" ||
                    trip.status == "pending_review" ||
                    trip.status == "draft" ||
                    trip.status == "finished"
            }
            .take(20)
            .mapNotNull { trip ->
                runCatching {
                    // Each trip sits inside runCatching, so one trip whose points fail to load or
                    // convert is dropped instead of failing the whole list. Trips with neither
                    // track points nor POIs also come back null and are dropped.
                    val trackPoints = db.getEffectiveTrackPointsForTrip(trip.tripId)
                    val pois = db.getEffectivePoisForTrip(trip.tripId)
                    trip.toArchitectSuggestion(trackPoints, pois, now, center)
                }.getOrNull()
            }

        return myPlaces + savedFeedPlaces + localTrips
    }

    // A failed feed Result becomes an empty list. At most 25 summaries become route suggestions,
    // and summaries without geometry are skipped. The up-to-40 place items are taken from all
    // summaries, not only those first 25.
    private suspend fun loadFeedSuggestions(
        now: Long,
        center: GeoPoint?,
    ): List<TripArchitectSuggestion> {
        val summaries = feedRepository.getRemoteFeedSummaries().getOrDefault(emptyList())
        return summaries.take(25).mapNotNull { summary -> summary.toArchitectSuggestion(now, center) } +
            summaries.toPublicPlaceFeedItems()
                .take(40)
                .map { item -> item.toArchitectSuggestion(now, center) }
    }

    // Throws on a missing data source or a Failure result. The caller in loadSuggestions lets
    // those errors propagate.
    private suspend fun loadServerPoiSuggestions(
        center: GeoPoint?,
        bbox: ServerDiscoveryBoundingBoxDto?,
        radiusMeters: Int,
        selectedCategories: Set<TripArchitectContentCategory>,
        now: Long,
    ): List<TripArchitectSuggestion> {
        val dataSource = poiDiscoveryDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        // The radius is clamped to 1000..50000 m. For example, 300 is sent as 1000 and 80000 as
        // 50000.
        val result = dataSource.searchPois(
            POIDiscoveryRequestDto(
                center = center,
                radiusMeters = radiusMeters.coerceIn(1_000, 50_000),
                bbox = bbox,
                categories = selectedCategories.toServerDiscoveryCategories(),
                limit = 200,
                locale = contentLocaleProvider(),
            ),
        )
        // POIs with neither an OSM id nor an id map to null and are dropped. Without a center,
        // each POI is measured from its own location, which gives 0 m unless the server supplied
        // distanceMeters.
        return when (result) {
            is TripForFunApiResult.Success -> result.data.items.mapNotNull { poi ->
                poi.toArchitectSuggestion(center = center ?: poi.location, now = now)
            }

            is TripForFunApiResult.Failure ->
                throw TripForFunApiException(result.error)
        }
    }

    // Returns POIs along a route, sorted by detour cost. Any request failure is thrown rather than
    // turned into an empty list.
    suspend fun loadRouteCorridorPoiSuggestions(
        routePoints: List<GeoPoint>,
        corridorWidthMeters: Int,
    ): List<TripArchitectSuggestion> {
        val dataSource = routeCorridorPoiDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        // When the points can be bundled into route geometry, only the geometry is sent and points
        // is empty. When bundling yields null, the raw points are sent instead.
        val routeGeometry = routePoints.toRouteGeometryBundleDto()
        // One timestamp serves as both the request id suffix and the savedAt value of every basket
        // item built from the response.
        val now = nowProvider()
        // The corridor width is clamped to 100..20000 m, and every category is requested.
        val result = dataSource.searchPoisAlongRoute(
            request = RouteCorridorPOIDiscoveryRequestDto(
                routeGeometry = routeGeometry,
                points = if (routeGeometry == null) routePoints else emptyList(),
                corridorWidthMeters = corridorWidthMeters.coerceIn(100, 20_000),
                categories = listOf("all"),
                limit = 200,
                locale = contentLocaleProvider(),
            ),
            clientRequestId = "trip-architect-corridor-$now",
        )
        return when (result) {
            is TripForFunApiResult.Success -> {
                // Sorts by smallest positive detour first. Items with no detour, or a detour of 0
                // or less that becomes null in the conversion, sort last. Ties break on distance
                // to the route, then zone distance, then title. For example, detours 5, none and 2
                // come out as 2, 5, none.
                result.data.items.mapNotNull { item ->
                    item.toArchitectSuggestion(
                        center = routePoints.firstOrNull() ?: GeoPoint(0.0, 0.0),
                        now = now,
                    )
                }.sortedWith(
                    compareBy<TripArchitectSuggestion> { suggestion -> suggestion.detourMinutes ?: Int.MAX_VALUE }
                        .thenBy { suggestion -> suggestion.distanceToRouteMeters ?: suggestion.distanceMetersFromZone ?: Double.MAX_VALUE }
                        .thenBy { suggestion -> suggestion.title },
                )
            }

            is TripForFunApiResult.Failure ->
                throw TripForFunApiException(result.error)
        }
    }

    // Queries shorter than two characters after trimming return an empty list without a network
    // call. For example, " a " trims to "a" and returns empty.
    suspend fun searchDestinationPlaces(query: String): List<TripArchitectDestinationPlace> {
        val trimmed = query.trim()
        if (trimmed.length < 2) return emptyList()
        val dataSource = destinationSearchDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        val result = dataSource.searchDestinations(
            request = DestinationSearchRequestDto(
                clientRequestId = "trip-architect-destination-${nowProvider()}",
                query = trimmed,
                limit = 8,
                locale = contentLocaleProvider(),
            ),
        )
        return when (result) {
            is TripForFunApiResult.Success -> result.data.items.map { destination ->
                destination.toArchitectDestinationPlace()
            }

            is TripForFunApiResult.Failure ->
                throw TripForFunApiException(result.error)
        }
    }

    // Builds a walk chain from the zone's parking point, or from its center when no parking point
    // is set.
    suspend fun generateWalkChain(
        zone: StopZone,
        maxWalkMinutes: Int,
    ): WalkChain {
        val dataSource = walkChainDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        // strollerFriendly is true only when the flag is stored as exactly true. A missing key or
        // any other value sends false.
        val result = dataSource.generateWalkChain(
            request = WalkChainDiscoveryRequestDto(
                zoneId = zone.zoneId,
                base = zone.parkingPoint ?: zone.center,
                maxWalkMinutes = maxWalkMinutes,
                strollerFriendly = zone.familyFlags["strollerFriendly"] == true,
            ),
        )
        return when (result) {
            is TripForFunApiResult.Success -> result.data.walkChain
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
    }
}

private const val TRIP_ARCHITECT_DISCOVERY_RESULT_LIMIT = 220
private const val TRIP_ARCHITECT_OSM_POI_LIMIT = 200
private const val TRIP_ARCHITECT_ROUTE_CORRIDOR_POI_LIMIT = 200
private const val TRIP_ARCHITECT_WALK_CHAIN_RADIUS_METERS = 1_500
private const val TRIP_ARCHITECT_DISCOVERY_MIN_RADIUS_METERS = 1_000
private const val TRIP_ARCHITECT_DISCOVERY_MAX_RADIUS_METERS = 50_000
private const val TRIP_ARCHITECT_ROUTE_CORRIDOR_MIN_WIDTH_METERS = 100
private const val TRIP_ARCHITECT_ROUTE_CORRIDOR_MAX_WIDTH_METERS = 20_000
private const val TRIP_ARCHITECT_DESTINATION_SEARCH_LIMIT = 8

/**
 * Plain arithmetic midpoint of the box. For example, minLat 54 and maxLat 56 give lat 55.
 */
fun ServerDiscoveryBoundingBoxDto.centerPoint(): GeoPoint = GeoPoint(
    lat = (minLat + maxLat) / 2.0,
    lon = (minLon + maxLon) / 2.0
)

/**
 * The id prefers "osmType/osmId" when both are set, then id, then a key built from the name and
 * coordinates. The result is then normalized, so "node" with 123 becomes "node/123" and finally
 * "node-123".
 */
internal fun DestinationSearchItemDto.toArchitectDestinationPlace(): TripArchitectDestinationPlace {
    val stableId = when {
        osmType.isNotBlank() && osmId != 0L -> "$osmType/$osmId"
        id.isNotBlank() -> id
        else -> "destination-$name-${location.lat}-${location.lon}"
    }.toArchitectStableKey()
    // A blank name falls back to displayName and then to a fixed label. A blank displayName falls
    // back to name.
    return TripArchitectDestinationPlace(
        id = stableId,
        name = name.ifBlank { displayName.ifBlank { "Vietove" } },
        displayName = displayName.ifBlank { name },
        placeType = placeType,
        point = location
    )
}

/**
 * Type keywords are checked before the coarse category, so a POI typed "viewpoint" becomes
 * VIEWPOINTS even when its category is "food". Anything unmatched becomes COMMUNITY.
 */
private fun OSMPOIDto.toArchitectCategory(): TripArchitectContentCategory {
    val normalizedCategory = category.lowercase(Locale.US)
    val normalizedType = type.lowercase(Locale.US)
    return when {
        normalizedType.contains("viewpoint") -> TripArchitectContentCategory.VIEWPOINTS
        normalizedType.contains("castle") ||
            normalizedType.contains("manor") ||
            normalizedType.contains("memorial") -> TripArchitectContentCategory.CASTLES
        normalizedType.contains("water") ||
            normalizedType.contains("beach") -> TripArchitectContentCategory.LAKES
        normalizedCategory == "food" -> TripArchitectContentCategory.CAFES
        normalizedCategory == "nature" -> TripArchitectContentCategory.NATURE
        normalizedCategory == "culture" -> TripArchitectContentCategory.CASTLES
        normalizedCategory == "water" -> TripArchitectContentCategory.LAKES
        normalizedCategory == "family" -> TripArchitectContentCategory.FAMILY
        else -> TripArchitectContentCategory.COMMUNITY
    }
}

/**
 * An empty set, or any set that contains NEARBY, asks the server for "all".
 */
fun Set<TripArchitectContentCategory>.toServerDiscoveryCategories(): List<String> {
    if (isEmpty() || contains(TripArchitectContentCategory.NEARBY)) return listOf("all")
    // Each app category expands to server category names, and duplicates are removed. For example,
    // {CAFES, NATURE} gives food, nature, water, culture.
    val categories = flatMap { category ->
        when (category) {
            TripArchitectContentCategory.CAFES -> listOf("food")
            TripArchitectContentCategory.CASTLES,
            TripArchitectContentCategory.TOWNS,
            TripArchitectContentCategory.COMMUNITY -> listOf("culture")
            TripArchitectContentCategory.LAKES -> listOf("water")
            TripArchitectContentCategory.FAMILY -> listOf("family")
            TripArchitectContentCategory.SCENIC_ROUTES,
            TripArchitectContentCategory.WALK_ZONES,
            TripArchitectContentCategory.NATURE,
            TripArchitectContentCategory.VIEWPOINTS -> listOf("nature", "water", "culture")
            TripArchitectContentCategory.SEGMENTS,
            TripArchitectContentCategory.FEED,
            TripArchitectContentCategory.MY_PLACES,
            TripArchitectContentCategory.NEARBY -> emptyList()
        }
    }.distinct()
    // Sets made only of categories with no server mapping, such as {FEED}, produce nothing and
    // fall back to "all".
    return categories.ifEmpty { listOf("all") }
}

/**
 * Tags are added in this fixed order whatever the set's iteration order is. Categories without a
 * tag add nothing, so an empty set gives an empty list.
 */
fun Set<TripArchitectContentCategory>.toExperienceTags(): List<String> = buildList {
    if (this@toExperienceTags.contains(TripArchitectContentCategory.NATURE)) add("nature")
    if (this@toExperienceTags.contains(TripArchitectContentCategory.CASTLES)) add("history")
    if (this@toExperienceTags.contains(TripArchitectContentCategory.WALK_ZONES)) add("walking")
    if (this@toExperienceTags.contains(TripArchitectContentCategory.FAMILY)) add("kids")
    if (this@toExperienceTags.contains(TripArchitectContentCategory.LAKES)) add("water")
    if (this@toExperienceTags.contains(TripArchitectContentCategory.SCENIC_ROUTES)) add("adventure")
}

/** A discovered POI as a one-point basket item, keyed by its provider id. */
private fun discoveredPoiBasketItem(
    title: String,
    location: GeoPoint,
    segmentId: String,
    tags: List<String>,
    now: Long,
    stableKey: String,
): TripBasketItem = TripBasketItem(
    itemId = "discovered-poi-$stableKey",
    sourceType = TripBasketSourceType.POI,
    sourcePoiIds = listOf(segmentId),
    displayMode = DisplayMode.POI_ONLY,
    usageMode = BasketItemUsageMode.POI_ONLY,
    geometrySummary = GeometrySummary(
        start = location,
        center = location,
        end = location,
        samplePoints = listOf(location),
        pointCount = 1,
        distanceMeters = 0.0
    ),
    metadataSummary = BuilderMetadataSummary(title = title, tags = tags),
    savedAt = now
)

/**
 * Returns null when the POI has neither an OSM type and id pair nor an id, so it cannot be keyed.
 */
private fun OSMPOIDto.toArchitectSuggestion(
    center: GeoPoint,
    now: Long
): TripArchitectSuggestion? {
    val providerKey = when {
        osmType.isNotBlank() && osmId != 0L -> "$osmType/$osmId"
        id.isNotBlank() -> id
        else -> return null
    }
    val category = toArchitectCategory()
    // The title falls back in this order: name, then the name tags in the listed key order, then
    // the type with underscores turned into spaces and the first letter capitalized ("picnic_site"
    // becomes "Picnic site"), then, for a blank type, the category's short label.
    val title = name?.trim()?.takeIf { it.isNotBlank() }
        ?: tags.firstNonBlank("name:lt", "name", "official_name")
        ?: type.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.getDefault()) }.ifBlank {
            category.toArchitectShortLabel()
        }
    // The server-supplied route distance is kept separately, because it takes priority over zone
    // distance in the subtitle and in corridor sorting.
    val representativeDistance = distanceToRouteMeters
    // Tags hold the category enum name, the raw server category and the type, trimmed, with blanks
    // removed and duplicates dropped. For example, CAFES, "food", "cafe" gives cafes, food, cafe.
    val basketItem = discoveredPoiBasketItem(
        title = title,
        location = location,
        segmentId = providerKey,
        tags = listOf(category.name.lowercase(Locale.US), this.category, type)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct(),
        now = now,
        stableKey = providerKey.toArchitectStableKey()
    )
    // A server-supplied distance wins. Otherwise the great-circle distance from the center is
    // computed.
    val distance = distanceMeters ?: MapProcessing.haversineDistance(
        center.lat,
        center.lon,
        location.lat,
        location.lon
    )
    // The subtitle shows a positive detour first, then the distance from the route, then the plain
    // distance.
    val subtitle = when {
        detourMinutes != null && detourMinutes > 0 -> "+${detourMinutes} min uzsukimas"
        representativeDistance != null -> "nuo kelio ${representativeDistance.toArchitectDistanceLabel()}"
        else -> distance.toArchitectDistanceLabel()
    }
    // The suggestion id and the basket item id share the same normalized provider key.
    return TripArchitectSuggestion(
        suggestionId = providerKey.toArchitectStableKey(),
        title = title,
        subtitle = "${category.toArchitectShortLabel()} | $subtitle",
        category = category,
        source = TripArchitectSuggestionSource.OSM,
        point = location,
        distanceMetersFromZone = distance,
        distanceToRouteMeters = representativeDistance,
        detourMinutes = detourMinutes?.takeIf { it > 0 },
        basketItem = basketItem
    )
}

/**
 * Returns null when the basket item has neither a center nor a start point. Without a center, the
 * distance is null and the subtitle shows the label alone, because listOfNotNull drops it.
 */
private fun RemoteTripSummary.toArchitectSuggestion(
    now: Long,
    center: GeoPoint?
): TripArchitectSuggestion? {
    val basketItem = toBasketItem(now)
    val representative = basketItem.geometrySummary?.center ?: basketItem.geometrySummary?.start ?: return null
    val distance = center?.let {
        MapProcessing.haversineDistance(it.lat, it.lon, representative.lat, representative.lon)
    }
    // An unrecognised trip type string falls back to BY_CAR, which maps to SCENIC_ROUTES.
    val tripTypeValue = runCatching { TripType.valueOf(tripType) }.getOrDefault(TripType.BY_CAR)
    return TripArchitectSuggestion(
        suggestionId = "feed-trip-$id",
        title = title,
        subtitle = listOfNotNull("Feed marsrutas", distance?.toArchitectDistanceLabel()).joinToString(" | "),
        category = tripTypeValue.toArchitectCategory(),
        source = TripArchitectSuggestionSource.FEED_TRIP,
        point = representative,
        distanceMetersFromZone = distance,
        basketItem = basketItem
    )
}

/**
 * The point's timestamp is the place's creation time. The copy forces POI_ONLY usage whatever
 * usage mode toBasketItem set.
 */
private fun PublicPlaceFeedItem.toArchitectSuggestion(
    now: Long,
    center: GeoPoint?
): TripArchitectSuggestion {
    val point = GeoPoint(lat = lat, lon = lon, timestamp = createdAtMillis)
    val distance = center?.let {
        MapProcessing.haversineDistance(it.lat, it.lon, point.lat, point.lon)
    }
    return TripArchitectSuggestion(
        suggestionId = "feed-place-$id",
        title = title,
        subtitle = listOfNotNull("Feed vieta", distance?.toArchitectDistanceLabel()).joinToString(" | "),
        category = primaryCategory.toArchitectCategory(),
        source = TripArchitectSuggestionSource.FEED_PLACE,
        point = point,
        distanceMetersFromZone = distance,
        basketItem = toBasketItem(now)
            .copy(usageMode = BasketItemUsageMode.POI_ONLY)
    )
}

/**
 * The basket item is built inline as a single-point POI item with zero length, with start, center
 * and end all set to the saved point.
 */
private fun SavedPublicPlaceEntity.toArchitectSuggestion(
    now: Long,
    center: GeoPoint?
): TripArchitectSuggestion {
    val point = GeoPoint(lat = lat, lon = lon, timestamp = createdAtMillis)
    val distance = center?.let {
        MapProcessing.haversineDistance(it.lat, it.lon, point.lat, point.lon)
    }
    // An unknown stored category string becomes OTHER, which then maps to COMMUNITY.
    val publicCategory = runCatching { PublicPlaceCategory.valueOf(primaryCategory) }
        .getOrDefault(PublicPlaceCategory.OTHER)
    val category = publicCategory.toArchitectCategory()
    // sourcePoiIds falls back to the place id when no source POI id is stored. The metadata
    // subtitle prefers the source trip title, then the author, then the category label.
    val basketItem = TripBasketItem(
        itemId = "saved-feed-place-$placeId",
        sourceType = TripBasketSourceType.POI,
        sourceTripId = sourceTripId,
        sourcePoiIds = listOf(sourcePoiId ?: placeId),
        displayMode = DisplayMode.POI_ONLY,
        usageMode = BasketItemUsageMode.POI_ONLY,
        geometrySummary = GeometrySummary(
            start = point,
            center = point,
            end = point,
            samplePoints = listOf(point),
            pointCount = 1,
            distanceMeters = 0.0
        ),
        metadataSummary = BuilderMetadataSummary(
            title = title,
            subtitle = sourceTripTitle ?: authorName ?: publicCategory.label,
            coverPhotoUri = imageUrl,
            tags = tagsText
                .split(',')
                .filter { it.isNotBlank() }
        ),
        savedAt = now
    )
    return TripArchitectSuggestion(
        suggestionId = "saved-feed-place-$placeId",
        title = title,
        subtitle = listOfNotNull("Issaugota is Feed", distance?.toArchitectDistanceLabel()).joinToString(" | "),
        category = category,
        source = TripArchitectSuggestionSource.SAVED_FEED_PLACE,
        point = point,
        distanceMetersFromZone = distance,
        basketItem = basketItem
    )
}

/**
 * A blank or null title falls back to the type. The category is guessed from the combined title,
 * type and note text.
 */
private fun MyPlaceEntity.toArchitectSuggestion(
    now: Long,
    center: GeoPoint?
): TripArchitectSuggestion {
    val point = GeoPoint(lat = lat, lon = lon, timestamp = createdAt)
    val distance = center?.let {
        MapProcessing.haversineDistance(it.lat, it.lon, point.lat, point.lon)
    }
    val titleText = title?.takeIf { it.isNotBlank() } ?: type
    val category = architectCategoryFromText("$titleText $type $note")
    return TripArchitectSuggestion(
        suggestionId = "my-place-$placeId",
        title = titleText,
        subtitle = listOfNotNull("Mano vieta", distance?.toArchitectDistanceLabel()).joinToString(" | "),
        category = category,
        source = TripArchitectSuggestionSource.MY_PLACE,
        point = point,
        distanceMetersFromZone = distance,
        basketItem = toBasketItem(now)
            .copy(usageMode = BasketItemUsageMode.POI_ONLY)
    )
}

/**
 * Returns null when the trip has no track points and no POIs.
 */
internal fun Trip.toArchitectSuggestion(
    trackPoints: List<TrackPoint>,
    pois: List<POI>,
    now: Long,
    center: GeoPoint?
): TripArchitectSuggestion? {
    if (trackPoints.isEmpty() && pois.isEmpty()) return null
    val basketItem = toBasketItem(trackPoints, pois, now)
    // The representative point is the geometry center, or else the first POI. The distance is null
    // when either the point or the center is missing, and the suggestion's point may then be null
    // as well.
    val representative = basketItem.geometrySummary?.center ?: pois.firstOrNull()?.let {
        GeoPoint(lat = it.lat, lon = it.lon, timestamp = it.timestamp)
    }
    val distance = if (representative != null && center != null) {
        MapProcessing.haversineDistance(center.lat, center.lon, representative.lat, representative.lon)
    } else {
        null
    }
    val tripTypeValue = runCatching { TripType.valueOf(tripType) }.getOrDefault(TripType.BY_CAR)
    return TripArchitectSuggestion(
        suggestionId = "local-trip-$tripId",
        title = title,
        subtitle = listOfNotNull("Mano kelione", distance?.toArchitectDistanceLabel()).joinToString(" | "),
        category = tripTypeValue.toArchitectCategory(),
        source = TripArchitectSuggestionSource.LOCAL_TRIP,
        point = representative,
        distanceMetersFromZone = distance,
        basketItem = basketItem
    )
}

/**
 * Feed-derived sources count as FEED, the user's own places and trips as REVIEW, and OSM and
 * curated items as MANUAL.
 */
fun TripArchitectSuggestionSource.toSessionItemSource(): BuilderSessionItemAddedFrom {
    return when (this) {
        TripArchitectSuggestionSource.FEED_TRIP,
        TripArchitectSuggestionSource.FEED_PLACE,
        TripArchitectSuggestionSource.SAVED_FEED_PLACE -> BuilderSessionItemAddedFrom.FEED
        TripArchitectSuggestionSource.OSM -> BuilderSessionItemAddedFrom.MANUAL
        TripArchitectSuggestionSource.MY_PLACE,
        TripArchitectSuggestionSource.LOCAL_TRIP -> BuilderSessionItemAddedFrom.REVIEW
        TripArchitectSuggestionSource.CURATED -> BuilderSessionItemAddedFrom.MANUAL
    }
}

/**
 * Returns 0 when the query is blank or appears case-insensitively in the title or subtitle, and 1
 * otherwise. For example, "Lake" matches a title of "Big lake", so that suggestion sorts ahead of
 * non-matches.
 */
private fun TripArchitectSuggestion.querySortPenalty(query: String?): Int {
    val normalized = query?.trim()?.lowercase(Locale.getDefault()).orEmpty()
    if (normalized.isBlank()) return 0
    val text = "$title $subtitle".lowercase(Locale.getDefault())
    return if (text.contains(normalized)) 0 else 1
}

// Query matches first, then distance from the zone (or source priority without a zone), then source, then title.
internal fun suggestionComparator(
    center: GeoPoint?,
    directionQuery: String?
): Comparator<TripArchitectSuggestion> {
    // With a center, suggestions without a distance sort after all those with one. Without a
    // center, source priority decides this step, and the later source-priority step then only
    // matters for the centered case. The lowercase title is the final tie-breaker.
    return compareBy<TripArchitectSuggestion> { it.querySortPenalty(directionQuery) }.thenBy { suggestion ->
        if (center == null) {
            suggestion.source.homeSourcePriority()
        } else {
            suggestion.distanceMetersFromZone ?: Double.MAX_VALUE
        }
    }.thenBy { it.source.homeSourcePriority() }.thenBy { it.title.lowercase(Locale.US) }
}

/**
 * Lower numbers sort first, so own places come before saved places, local trips, feed places, feed
 * trips, OSM and curated items.
 */
private fun TripArchitectSuggestionSource.homeSourcePriority(): Int = when (this) {
    TripArchitectSuggestionSource.FEED_TRIP -> 4
    TripArchitectSuggestionSource.FEED_PLACE -> 3
    TripArchitectSuggestionSource.SAVED_FEED_PLACE -> 1
    TripArchitectSuggestionSource.MY_PLACE -> 0
    TripArchitectSuggestionSource.LOCAL_TRIP -> 2
    TripArchitectSuggestionSource.OSM -> 5
    TripArchitectSuggestionSource.CURATED -> 6
}

/**
 * Picks the first non-OTHER category, in enum declaration order, whose matcher accepts the text.
 * When none matches, OTHER is used and maps to COMMUNITY.
 */
private fun architectCategoryFromText(text: String): TripArchitectContentCategory {
    val category = PublicPlaceCategory.values()
        .firstOrNull { it != PublicPlaceCategory.OTHER && it.matches(text) }
        ?: PublicPlaceCategory.OTHER
    return category.toArchitectCategory()
}

/**
 * Both CASTLE and HISTORY map to CASTLES, and both WATER and BEACH map to LAKES.
 */
private fun PublicPlaceCategory.toArchitectCategory(): TripArchitectContentCategory = when (this) {
    PublicPlaceCategory.CASTLE,
    PublicPlaceCategory.HISTORY -> TripArchitectContentCategory.CASTLES
    PublicPlaceCategory.VIEWPOINT -> TripArchitectContentCategory.VIEWPOINTS
    PublicPlaceCategory.COFFEE -> TripArchitectContentCategory.CAFES
    PublicPlaceCategory.FOREST -> TripArchitectContentCategory.NATURE
    PublicPlaceCategory.WATER,
    PublicPlaceCategory.BEACH -> TripArchitectContentCategory.LAKES
    PublicPlaceCategory.FAMILY -> TripArchitectContentCategory.FAMILY
    PublicPlaceCategory.OFF_ROAD -> TripArchitectContentCategory.SCENIC_ROUTES
    PublicPlaceCategory.OTHER -> TripArchitectContentCategory.COMMUNITY
}

/**
 * Every motorised or cycling trip type maps to SCENIC_ROUTES, and only HIKING maps to WALK_ZONES.
 */
private fun TripType.toArchitectCategory(): TripArchitectContentCategory = when (this) {
    TripType.HIKING -> TripArchitectContentCategory.WALK_ZONES
    TripType.BY_BIKE,
    TripType.OFF_ROAD,
    TripType.BY_CAR -> TripArchitectContentCategory.SCENIC_ROUTES
    TripType.NONE -> TripArchitectContentCategory.COMMUNITY
}

/**
 * Short labels appear as the prefix of OSM suggestion subtitles and as the title fallback for POIs
 * without a name or type.
 */
private fun TripArchitectContentCategory.toArchitectShortLabel(): String = when (this) {
    TripArchitectContentCategory.WALK_ZONES -> "Walk"
    TripArchitectContentCategory.CAFES -> "Kavine"
    TripArchitectContentCategory.CASTLES -> "Paveldas"
    TripArchitectContentCategory.FAMILY -> "Seimai"
    TripArchitectContentCategory.NATURE -> "Gamta"
    TripArchitectContentCategory.VIEWPOINTS -> "Vaizdas"
    TripArchitectContentCategory.LAKES -> "Vanduo"
    TripArchitectContentCategory.SCENIC_ROUTES -> "Scenic"
    TripArchitectContentCategory.TOWNS -> "Miestelis"
    TripArchitectContentCategory.SEGMENTS -> "Segmentas"
    TripArchitectContentCategory.FEED -> "Feed"
    TripArchitectContentCategory.MY_PLACES -> "Mano"
    TripArchitectContentCategory.COMMUNITY -> "Vieta"
    TripArchitectContentCategory.NEARBY -> "Salia"
}

/**
 * Keys are tried in the order given. A value that is missing or blank after trimming moves on to
 * the next key, and null is returned if none has a value.
 */
private fun Map<String, String>.firstNonBlank(vararg names: String): String? {
    return names.firstNotNullOfOrNull { name -> this[name]?.trim()?.takeIf { it.isNotBlank() } }
}

private fun Double.toArchitectDistanceLabel(): String = formatUserDistance(this)

// Lowercased key with non-alphanumerics replaced by '-', capped at 96 chars.
private fun String.toArchitectStableKey(): String = lowercase(Locale.US)
    .map { char -> if (char.isLetterOrDigit()) char else '-' }
    .joinToString("")
    .trim('-')
    .take(96)
    .ifBlank { "suggestion" }
