package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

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
    suspend fun loadSuggestions(
        center: GeoPoint?,
        bbox: ServerDiscoveryBoundingBoxDto? = null,
        radiusMeters: Int,
        selectedCategories: Set<TripArchitectContentCategory>,
        directionQuery: String?,
        includeOsm: Boolean,
    ): List<TripArchitectSuggestion> {
        val now = nowProvider()
        val local = loadLocalSuggestions(now, center)
        // The feed gets 1.5 s. A timeout returns null, and orEmpty turns that into no feed
        // suggestions instead of a failure. Exceptions thrown inside are not turned into null.
        val remote = withTimeoutOrNull(1500) {
            loadFeedSuggestions(now, center)
        }.orEmpty()
        // Server POIs need some location. When there is no center, the bbox center is used. Errors
        // from the data source (missing or failing) still propagate; only a timeout yields an
        // empty list.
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

        // distinctBy keeps the first occurrence, so concatenating local, then feed, then server
        // lets local entries win over duplicates. Deduping happens before sorting and before the
        // cap of 220.
        val merged = (local + remote + osm)
            .distinctBy { suggestion ->
                suggestion.basketItem?.basketDedupeKey() ?: suggestion.suggestionId
            }
            .sortedWith(suggestionComparator(center = center, directionQuery = directionQuery))
            .take(220)

        // When every source comes back empty, the curated suggestions are shown instead of an
        // empty screen.
        return merged.ifEmpty { curatedTripArchitectSuggestions() }
    }

    private suspend fun loadLocalSuggestions(
        now: Long,
        center: GeoPoint?,
    ): List<TripArchitectSuggestion> {
        val myPlaces = db.myPlaceDao().getAll().take(25).map { it.toArchitectSuggestion(now, center) }
        val savedFeedPlaces = db.savedPublicPlaceDao().getRecent(25).map { it.toArchitectSuggestion(now, center) }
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
                    val trackPoints = getEffectiveTrackPointsForTrip(db, trip.tripId)
                    val pois = getEffectivePoisForTrip(db, trip.tripId)
                    trip.toArchitectSuggestion(trackPoints, pois, now, center)
                }.getOrNull()
            }

        return myPlaces + savedFeedPlaces + localTrips
    }

    private suspend fun loadFeedSuggestions(
        now: Long,
        center: GeoPoint?,
    ): List<TripArchitectSuggestion> {
        // A failed feed fetch counts as an empty feed.
        val summaries = feedRepository.getRemoteFeedSummaries().getOrDefault(emptyList())
        // Up to 25 summaries become suggestions. The place items are derived from all summaries,
        // not just those 25, and capped at 40.
        return summaries.take(25).mapNotNull { summary -> summary.toArchitectSuggestion(now, center) } +
            summaries.toPublicPlaceFeedItems()
                .take(40)
                .map { item -> item.toArchitectSuggestion(now, center) }
    }

    private suspend fun loadServerPoiSuggestions(
        center: GeoPoint?,
        bbox: ServerDiscoveryBoundingBoxDto?,
        radiusMeters: Int,
        selectedCategories: Set<TripArchitectContentCategory>,
        now: Long,
    ): List<TripArchitectSuggestion> {
        val dataSource = poiDiscoveryDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        val result = dataSource.searchPois(
            POIDiscoveryRequestDto(
                center = center,
                radiusMeters = radiusMeters.coerceIn(1_000, 50_000),
                bbox = bbox,
                categories = selectedCategories.toServerDiscoveryCategories(),
                maxResults = 200,
                locale = contentLocaleProvider(),
            ),
        )
        return when (result) {
            is TripForFunApiResult.Success -> result.data.items.mapNotNull { poi ->
                poi.toArchitectSuggestion(center = center ?: poi.location, now = now)
            }

            is TripForFunApiResult.Failure ->
                throw TripForFunApiException(result.error)
        }
    }

    suspend fun loadRouteCorridorPoiSuggestions(
        routePoints: List<GeoPoint>,
        corridorWidthMeters: Int,
    ): List<TripArchitectSuggestion> {
        val dataSource = routeCorridorPoiDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        val routeGeometry = routePoints.toRouteGeometryBundleDto()
        val now = nowProvider()
        val result = dataSource.searchPoisAlongRoute(
            request = RouteCorridorPOIDiscoveryRequestDto(
                routeGeometry = routeGeometry,
                routePoints = if (routeGeometry == null) routePoints else emptyList(),
                corridorWidthMeters = corridorWidthMeters.coerceIn(100, 20_000),
                categories = listOf("all"),
                maxResults = 200,
                locale = contentLocaleProvider(),
            ),
            idempotencyKey = "trip-architect-corridor-$now",
        )
        return when (result) {
            is TripForFunApiResult.Success -> {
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

    suspend fun searchDestinationPlaces(query: String): List<TripArchitectDestinationPlace> {
        val trimmed = query.trim()
        // Queries shorter than two characters after trimming never reach the network.
        if (trimmed.length < 2) return emptyList()
        val dataSource = destinationSearchDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        val result = dataSource.searchDestinations(
            request = DestinationSearchRequestDto(
                requestId = "trip-architect-destination-${nowProvider()}",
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

    suspend fun generateWalkChain(
        zone: StopZone,
        maxWalkMinutes: Int,
    ): WalkChain {
        val dataSource = walkChainDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        val result = dataSource.generateWalkChain(
            request = WalkChainDiscoveryRequestDto(
                zoneId = zone.zoneId,
                parkingPoint = zone.parkingPoint ?: zone.center,
                availableMinutes = 1_500,
                maxWalkMinutes = maxWalkMinutes,
                allowShortWalkUnder100m = true,
                strollerFriendly = zone.familyFlags["strollerFriendly"] == true,
            ),
        )
        return when (result) {
            is TripForFunApiResult.Success -> result.data.walkChain
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
    }
}
