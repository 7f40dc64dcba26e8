/*
 * Runs the shared feed screen of trips and places as a FlowMVI store. Its init step loads the
 * session, subscribes to the pending-upload and remote-feed flows, and then runs a first refresh.
 * Unfiltered lists are kept in the allTrips, allPlaces and allPendingTrips fields. Each filter,
 * sort or search change re-runs filterRemoteTrips or filterPublicPlaces over those lists on
 * Dispatchers.Default and writes the result into state, so a cached list must be replaced before
 * the render lists are derived from it. Social toggles update the UI optimistically, guarded by
 * per-trip in-flight id sets in state, and then keep the server result or roll back. Failures go
 * to reportFeedFailure, which throttles by key before sending diagnostics on the IO dispatcher.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Every repository defaults to one built from the application context. The trip and diagnostics
 * data sources may be null. When the trip source is null, each trip-detail call fails with
 * MissingBaseUrl. When the diagnostics source is null, reportFeedFailure returns without sending.
 * requestIdProvider is called once per trip-detail request, and its value is sent as
 * clientRequestId; by default it gives a new random UUID each time.
 */
internal class SharedFeedContainer(
    context: Context,
    internal val authRepository: AuthRepository = AuthRepository(),
    private val feedRepository: SharedFeedRepository = SharedFeedRepository(
        context = context.applicationContext,
        authRepository = authRepository,
    ),
    private val serverTripDataSource: ServerTripRemoteDataSource? = createTripForFunServerTripDataSource(authRepository),
    internal val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val basketRepository: TripBasketRepository = TripBasketRepository(context.applicationContext),
    private val savedPlaceRepository: SavedPlaceRepository = SavedPlaceRepository(context.applicationContext),
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? = createTripForFunServerDiagnosticsDataSource(authRepository),
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    // Kept for location lookups; the constructor's context parameter itself is not stored as a
    // property.
    private val appContext = context.applicationContext
    /** Останнє відоме місцезнаходження для визначення «близько». */
    internal var lastPlaceLocation: FeedUserLocation? = null
    // Trip ids from the previous pending emission. It starts empty, so the first emission is only
    // recorded and never triggers a remote reload.
    private var lastPendingIds: Set<String> = emptySet()
    // Full trip list from the last load; state.trips only holds the filtered view of it. It is
    // emptied whenever the audience scope changes or a server-side sort is entered or left.
    internal var allTrips: List<RemoteTripSummary> = emptyList()
    // Full place list from the last successful load. Once a location is known, distances are
    // filled in here, and place filtering reads them from this list.
    internal var allPlaces: List<PublicPlaceFeedItem> = emptyList()
    // Last pending uploads as emitted. In ALL scope, state.pendingTrips is filtered from this by
    // trip type and search query.
    internal var allPendingTrips: List<PendingFeedTrip> = emptyList()
    // Photos per trip id, with blank image URLs dropped, in orderIndex order. The gallery and
    // preview loaders fill it, and deleteOwnTrip removes the deleted trip's entry.
    private val tripGalleryCache = mutableMapOf<String, List<RemotePoi>>()
    // Trip ids whose preview fetch is running. Set.add returns false for an id already present,
    // which stops a second concurrent fetch.
    private val loadingTripGalleryPreviews = mutableSetOf<String>()
    // Time of the last successful trips load. Setting it to 0 makes the next spinner-less refresh
    // load from the server instead of reusing allTrips.
    private var lastRemoteRefreshAtMillis: Long = 0L
    // Last send time for each diagnostic key built in reportFeedFailure. A missing key counts as
    // 0, so the first failure of a kind is always sent.
    private val lastFeedDiagnosticAtByKey = mutableMapOf<String, Long>()


    companion object {
        // One minute. For example, with a last load at 10_000 ms and a call at 50_000 ms, 40_000 <
        // 60_000, so a spinner-less refresh reuses the cached trips.
        private const val REMOTE_REFRESH_TTL_MS = 60_000L

        // 10 × 60 × 1_000 = 600_000 ms, so each distinct diagnostic key is sent at most once every
        // ten minutes unless the throttle is bypassed.
        const val CLIENT_FEED_DIAGNOSTIC_THROTTLE_MILLIS = 10 * 60 * 1_000L
    }

    // Starts from a default SharedFeedUiState; the plugins below handle errors, startup and intent
    // dispatch.
    override val store = store(SharedFeedUiState()) {
        // Debug mode follows the build type, so store logging and checks are on only in debug
        // builds.
        configure { debuggable = BuildConfig.DEBUG; name = "SharedFeedStore" }
        // Returning null swallows the exception after showing it as the error text, so the store
        // keeps running.
        recover { error -> StoreRecovery()(this, error) }
        // loadSession suspends until the session has loaded, so the observers and the first
        // refresh start only after currentUserId is set. This first refresh shows no spinner,
        // unlike a user-triggered Refresh.
        init { loadSession(); observePendingTrips(); observeRemoteFeed(); refresh(this, showSpinner = false) }
        // The declared intents are dispatched by SharedFeedIntentReducer.
        reduce { intent -> SharedFeedIntentReducer(consume = true, container = this@SharedFeedContainer)(this, intent) }
    }

    // Reads the current state without changing it.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.snapshot(): SharedFeedUiState {
        // withState runs its block with the current state before it returns, so current is set by
        // the time the !! is evaluated.
        var current: SharedFeedUiState? = null
        withState { current = this }
        return current!!
    }

    // Resolves the signed-in user id off the main thread and writes it into state, so
    // currentUserId is in place before the observers and refresh start.
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.loadSession() {
        val userId = withContext(Dispatchers.IO) {
            // Any failure while loading the session is treated the same as being logged out.
            runCatching {
                // Waits until the repository has finished loading, so getCurrentUserId below is
                // not read from a half-loaded session.
                authRepository.awaitSessionLoaded()
                authRepository.getCurrentUserId()
            }.getOrNull()
        }
        // A null id, whether the user is logged out or the load failed, is written as well.
        // deleteOwnTrip later reads that null and asks the user to log in.
        updateState { LoadSessionSetUser(userId)(this) }
    }

    // Builds both tabs' visible lists from the cached full lists and the filters in the given
    // state. Callers pass a fresh snapshot after changing allTrips or allPlaces, so the result
    // reflects both. Trips take lastPlaceLocation for their distance math, while places rely on
    // distances already stored in allPlaces.
    internal suspend fun deriveRenderLists(state: SharedFeedUiState): FeedRenderLists =
        withContext(Dispatchers.Default) {
            FeedRenderLists(
                trips = allTrips.filterRemoteTrips(
                    tripType = state.selectedTripType,
                    categories = state.selectedTripCategories,
                    distanceFilter = state.selectedTripDistanceFilter,
                    sort = state.selectedTripSort,
                    onlyWithPhotos = state.tripsOnlyWithPhotos,
                    query = state.tripsSearchQuery,
                    location = lastPlaceLocation,
                ),
                places = allPlaces.filterPublicPlaces(
                    query = state.placesSearchQuery,
                    categories = state.selectedPlaceCategories,
                    distanceFilter = state.selectedDistanceFilter,
                    sort = state.selectedPlaceSort,
                    onlyWithPhotos = state.placesOnlyWithPhotos,
                    onlyWithCollections = state.placesOnlyWithCollections,
                ),
            )
        }

    // Collection runs in the pipeline's scope for the life of the store; each emission of pending
    // uploads is handed to PendingTripsCollector.
    private fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.observePendingTrips() {
        launch {
            feedRepository.observePendingTrips().collect(PendingTripsCollector(this@observePendingTrips))
        }
    }

    // The remote-feed flow is opened once, with the scope and trip sort read at startup. Later
    // scope or sort changes do not reopen it, and onRemoteFeedChanged drops emissions unless the
    // current scope is ALL.
    private fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.observeRemoteFeed() {
        launch {
            // Falls back to a default state when no snapshot is available yet.
            val currentState = this@observeRemoteFeed.snapshot() ?: SharedFeedUiState()
            // Emissions are passed to RemoteFeedCollector, which runs in this pipeline's context.
            feedRepository.observeRemoteFeed(currentState.audienceScope, currentState.selectedTripSort)
                .collect(RemoteFeedCollector(this@observeRemoteFeed))
        }
    }



    // Loads remote trips and places, keeps the results and publishes new render lists.
    // Without a spinner, a refresh within the TTL reuses the cached trips.
    internal suspend fun refresh(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        showSpinner: Boolean,
    ) {
        // While a refresh is in progress, refresh returns without touching state, so no loading
        // flags are set or cleared.
        val shouldSkip = Ref.BooleanRef()
        // RefreshAlreadyCapture reads the current state and writes its verdict into the shared
        // BooleanRef, because withState's block cannot return a value to this function.
        pipeline.withState(RefreshAlreadyCapture(shouldSkip))
        if (shouldSkip.element) return

        // Taken once, so the TTL test and the stamp written after a successful load use the same
        // instant.
        val now = System.currentTimeMillis()
        val withinTtl = now - lastRemoteRefreshAtMillis < REMOTE_REFRESH_TTL_MS
        // The cache is reused only when there is no spinner, trips are already cached, and the TTL
        // has not passed. A user pull with showSpinner = true always goes to the server.
        if (!showSpinner && allTrips.isNotEmpty() && withinTtl) {
            // Clears any leftover loading flags and trip error without touching the lists, because
            // the cached trips are still what is shown.
            pipeline.updateState {
                copy(
                    isLoading = false,
                    isRefreshing = false,
                    tripsErrorMessage = null,
                )
            }
            return
        }

        // Sets loading state before the network calls; the showSpinner flag decides which loading
        // indicator SpinnerUpdate turns on.
        pipeline.updateState(SpinnerUpdate(showSpinner))

        // Read after the spinner update, so the scope and sort below are the ones in effect when
        // the load starts.
        val currentState = pipeline.snapshot() ?: SharedFeedUiState()
        val scope = currentState.audienceScope
        val tripSort = currentState.selectedTripSort
        // Trips and places load one after the other, not in parallel; a slow trips call delays the
        // places call.
        val tripsResult = withContext(Dispatchers.IO) {
            feedRepository.getRemoteFeedSummaries(scope, tripSort)
        }
        val placesResult = withContext(Dispatchers.IO) {
            feedRepository.getRemotePlaces()
        }
        // Each failure is reported to diagnostics on its own surface, even when the other list
        // loaded fine.
        val tripsError = tripsResult.exceptionOrNull()
        val placesError = placesResult.exceptionOrNull()
        if (tripsError != null) {
            pipeline.reportFeedFailure(FeedDiagnosticsSurface.TripsList, tripsError)
        }
        if (placesError != null) {
            pipeline.reportFeedFailure(FeedDiagnosticsSurface.PlacesList, placesError)
        }

        // On failure the old allTrips stay, so the feed keeps showing the last good trips while
        // the error is set from tripsResult.
        if (tripsResult.isSuccess) {
            allTrips = tripsResult.getOrThrow()
        }

        if (placesResult.isSuccess) {
            // PlacesDistanceLookup turns the fetched places into the list stored in allPlaces,
            // computed on Dispatchers.Default.
            allPlaces = withContext(Dispatchers.Default, PlacesDistanceLookup(placesResult, this))
        }
        // Only a successful trips load restarts the TTL window: the cache hit reuses trips, so a
        // failed load must not let it hide the failure behind older trips.
        if (tripsResult.isSuccess) {
            lastRemoteRefreshAtMillis = now
        }

        // Saved-place ids are read on every refresh and handed to applyRefreshedLists along with
        // both results.
        val savedPlaceIds = withContext(Dispatchers.IO) {
            savedPlaceRepository.getSavedPlaceIds()
        }
        // A new snapshot rather than currentState, so filter changes made while the network calls
        // were running are applied to the new lists.
        val latest = pipeline.snapshot() ?: SharedFeedUiState()
        val renderLists = deriveRenderLists(latest)

        pipeline.updateState {
            // Each list's error follows its own result; the loading flags end together.
            applyRefreshedLists(renderLists, tripsResult, placesResult, savedPlaceIds, this)
                .copy(isLoading = false, isRefreshing = false)
        }
    }



    // Re-filters cached trips with the chosen type and every other trip filter taken from the
    // current state; a null type is passed through to filterRemoteTrips unchanged.
    internal suspend fun selectTripTypeFilter(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        tripType: TripType?,
    ) {
        // Every other filter comes from this snapshot; a filter change committed during the
        // background filtering is not included.
        val cur = pipeline.snapshot()
        val filtered = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(
                tripType,
                cur.selectedTripCategories,
                cur.selectedTripDistanceFilter,
                cur.selectedTripSort,
                cur.tripsOnlyWithPhotos,
                cur.tripsSearchQuery,
                lastPlaceLocation,
            )
        }
        // SelectTripTypeFilterUpdate receives the snapshot, the container and the new list, and
        // builds the next state from them.
        pipeline.updateState {
            SelectTripTypeFilterUpdate(cur, this@SharedFeedContainer, tripType, filtered)(this)
        }
    }

    // Switching audience scope throws away the cached trips and forces a fresh load under the new
    // scope; choosing the current scope again does nothing.
    internal suspend fun selectAudienceScope(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        scope: FeedAudienceScope,
    ) {
        val cur = pipeline.snapshot()
        if (cur.audienceScope == scope) return
        // Emptying allTrips and zeroing the stamp both defeat the cache check in refresh, so the
        // spinner-less refresh below really loads.
        allTrips = emptyList()
        lastRemoteRefreshAtMillis = 0L
        // The new scope is written before refresh runs, because refresh reads audienceScope from a
        // snapshot to build its request.
        pipeline.updateState { SelectAudienceScopeUpdate(scope, this@SharedFeedContainer)(this) }
        refresh(pipeline, showSpinner = false)
    }

    // Adds the category if absent and removes it if present. For example, {A} with A gives {}, and
    // {A} with B gives {A, B}; then the trips are re-filtered with the new set.
    internal suspend fun toggleTripCategory(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        category: PublicPlaceCategory,
    ) {
        val cur = pipeline.snapshot()
        val next = if (category in cur.selectedTripCategories) {
            cur.selectedTripCategories - category
        } else {
            cur.selectedTripCategories + category
        }
        val filtered = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(
                cur.selectedTripType,
                next,
                cur.selectedTripDistanceFilter,
                cur.selectedTripSort,
                cur.tripsOnlyWithPhotos,
                cur.tripsSearchQuery,
                lastPlaceLocation,
            )
        }
        // The new set and the filtered list go into state in one update, so the chips and the list
        // match.
        pipeline.updateState {
            copy(selectedTripCategories = next, trips = filtered)
        }
    }


    // Changes the trip sort. NEAREST without a known location turns into a permission request
    // instead. Sorts that the server applies reload the feed, and any other sort is applied to the
    // cached list locally.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.selectTripSort(
        sort: PublicPlaceSort,
    ) {
        // The snapshot is taken before the permission check, so the filters used below are those
        // from when the sort was picked.
        val state = snapshot() ?: return
        if (sort == PublicPlaceSort.NEAREST && lastPlaceLocation == null) {
            // The requested sort travels inside the action, so onPlaceLocationPermissionResult can
            // apply it once location access is granted.
            action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    targetTab = FeedContentTab.TRIPS,
                    distanceFilter = null,
                    sort = sort,
                )
            )
            return
        }
        // Server-side sorts can't be applied to the cached list, so drop it and reload.
        if (sort.usesServerFeedSort() || state.selectedTripSort.usesServerFeedSort()) {
            allTrips = emptyList()
            lastRemoteRefreshAtMillis = 0L
            // The sort is stored before refresh, because refresh reads selectedTripSort from a
            // snapshot for its request.
            updateState { SelectTripSortUpdate(sort)(this) }
            refresh(this, showSpinner = false)
            return
        }
        val trips = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(
                tripType = state.selectedTripType,
                categories = state.selectedTripCategories,
                distanceFilter = state.selectedTripDistanceFilter,
                sort = sort,
                onlyWithPhotos = state.tripsOnlyWithPhotos,
                query = state.tripsSearchQuery,
                location = lastPlaceLocation,
            )
        }
        // The local path passes the sorted list together with the sort; the server path above
        // passes only the sort and leaves the list to refresh.
        updateState { SelectTripSortUpdate(sort, trips)(this) }
    }

    // Applies a trip distance filter. A filter with a maxMeters limit needs a known location and
    // otherwise triggers a permission request; a filter without a limit is applied at once.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.selectTripDistanceFilter(
        filter: PublicPlaceDistanceFilter,
    ) {
        val state = snapshot() ?: return
        if (filter.maxMeters != null && lastPlaceLocation == null) {
            // Carries the filter, so it can be applied once permission is granted and a location
            // is found.
            action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    targetTab = FeedContentTab.TRIPS,
                    distanceFilter = filter,
                    sort = null,
                )
            )
            return
        }
        val trips = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(
                tripType = state.selectedTripType,
                categories = state.selectedTripCategories,
                distanceFilter = filter,
                sort = state.selectedTripSort,
                onlyWithPhotos = state.tripsOnlyWithPhotos,
                query = state.tripsSearchQuery,
                location = lastPlaceLocation,
            )
        }
        // The new filter and its filtered trips are written together.
        updateState { SelectTripDistanceFilterUpdate(trips, filter)(this) }
    }


    // Re-filters trips with the photo-only flag set to enabled, keeping every other filter from
    // the snapshot, and stores flag and list in one update.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripsOnlyWithPhotos(
        enabled: Boolean
    ) {
        val state = snapshot() ?: return
        val nextTrips = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(state.selectedTripType, state.selectedTripCategories, state.selectedTripDistanceFilter, state.selectedTripSort, enabled, state.tripsSearchQuery, lastPlaceLocation)
        }
        updateState { copy(trips = nextTrips, tripsOnlyWithPhotos = enabled) }
    }

    // Stores the trimmed-to-length search text and the trips it matches in one update, so the
    // field and the list stay in step.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.updateTripsSearchQuery(
        value: String
    ) {
        val state = snapshot() ?: return
        // Search input is capped at 80 characters
        val query = value.take(80)
        val nextTrips = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(state.selectedTripType, state.selectedTripCategories, state.selectedTripDistanceFilter, state.selectedTripSort, state.tripsOnlyWithPhotos, query, lastPlaceLocation)
        }
        updateState { copy(tripsSearchQuery = query, trips = nextTrips) }
    }

    // Same as the trip search but for places; the place filter takes no location argument.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.updatePlacesSearchQuery(
        value: String
    ) {
        val state = snapshot() ?: return
        // Search input is capped at 80 characters
        val query = value.take(80)
        val nextPlaces = withContext(Dispatchers.Default) {
            allPlaces.filterPublicPlaces(query, state.selectedPlaceCategories, state.selectedDistanceFilter, state.selectedPlaceSort, state.placesOnlyWithPhotos, state.placesOnlyWithCollections)
        }
        updateState { copy(places = nextPlaces, placesSearchQuery = query) }
    }



    // Toggles one place category in the selected set, as the trip category toggle does, and writes
    // the set and the matching places together.
    internal suspend fun togglePlaceCategory(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        category: PublicPlaceCategory,
    ) {
        val snapshot = pipeline.snapshot()
        val toggled = if (category in snapshot.selectedPlaceCategories) {
            snapshot.selectedPlaceCategories - category
        } else {
            snapshot.selectedPlaceCategories + category
        }
        val nextPlaces = withContext(Dispatchers.Default) {
            allPlaces.filterPublicPlaces(
                query = snapshot.placesSearchQuery,
                categories = toggled,
                distanceFilter = snapshot.selectedDistanceFilter,
                sort = snapshot.selectedPlaceSort,
                onlyWithPhotos = snapshot.placesOnlyWithPhotos,
                onlyWithCollections = snapshot.placesOnlyWithCollections,
            )
        }
        // PlaceCategoryToggleUpdate applies the new category set and places to the current state.
        pipeline.updateState {
            PlaceCategoryToggleUpdate(
                nextPlaces = nextPlaces,
                nextCategories = toggled,
            ).update(this)
        }
    }

    // Applies a place distance filter; a filter with a maxMeters limit needs lastPlaceLocation and
    // otherwise asks for permission for the PLACES tab.
    internal suspend fun selectPlaceDistanceFilter(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        filter: PublicPlaceDistanceFilter,
    ) {
        val snapshot = pipeline.snapshot()
        if (filter.maxMeters != null && lastPlaceLocation == null) {
            pipeline.action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    targetTab = FeedContentTab.PLACES,
                    distanceFilter = filter,
                    sort = null,
                ),
            )
            return
        }
        // Places get no location argument; distance filtering relies on the distances stored in
        // allPlaces once a location was found.
        val nextPlaces = withContext(Dispatchers.Default) {
            allPlaces.filterPublicPlaces(
                query = snapshot.placesSearchQuery,
                categories = snapshot.selectedPlaceCategories,
                distanceFilter = filter,
                sort = snapshot.selectedPlaceSort,
                onlyWithPhotos = snapshot.placesOnlyWithPhotos,
                onlyWithCollections = snapshot.placesOnlyWithCollections,
            )
        }
        pipeline.updateState {
            SelectPlaceDistanceFilterUpdate(
                nextPlaces = nextPlaces,
                filter = filter,
            )(this)
        }
    }

    // Applies a place sort locally. NEAREST without a location asks for permission first, and no
    // place sort triggers a server reload.
    internal suspend fun selectPlaceSort(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        sort: PublicPlaceSort,
    ) {
        val snapshot = pipeline.snapshot()
        if (sort == PublicPlaceSort.NEAREST && lastPlaceLocation == null) {
            pipeline.action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    targetTab = FeedContentTab.PLACES,
                    distanceFilter = null,
                    sort = sort,
                ),
            )
            return
        }
        val nextPlaces = withContext(Dispatchers.Default) {
            allPlaces.filterPublicPlaces(
                query = snapshot.placesSearchQuery,
                categories = snapshot.selectedPlaceCategories,
                distanceFilter = snapshot.selectedDistanceFilter,
                sort = sort,
                onlyWithPhotos = snapshot.placesOnlyWithPhotos,
                onlyWithCollections = snapshot.placesOnlyWithCollections,
            )
        }
        pipeline.updateState {
            SelectPlaceSortUpdate(
                nextPlaces = nextPlaces,
                sort = sort,
            )(this)
        }
    }



    /**
     * Handles the outcome of the place-location permission request: resolves the device location,
     * applies the requested distance filter and sort to the target tab and refreshes the place and
     * trip feeds.
     */
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.onPlaceLocationPermissionResult(
        targetTab: FeedContentTab,
        distanceFilter: PublicPlaceDistanceFilter?,
        sort: PublicPlaceSort?,
        granted: Boolean,
    ) {
        // A refusal only shows a toast; no filter or sort from the request is applied.
        if (!granted) {
            action(SharedFeedAction.ShowToast(FeedMessage.LocationPermissionRequired))
            return
        }
        // Turns on the location flag before the lookup, which can take time on the IO dispatcher.
        updateState { PlaceLocationFlagOn()(this) }
        val geoFix = withContext(Dispatchers.IO) { resolvePendingPoiLocation(appContext, null) }
        val loc = geoFix?.let { fix -> FeedUserLocation(fix.lat, fix.lon) }
        // When no fix is found, the flag is turned off again and nothing else changes.
        if (loc == null) {
            updateState { PlaceLocationFlagOff()(this) }
            action(SharedFeedAction.ShowToast(FeedMessage.LocationUnavailable))
            return
        }
        // The location is stored first and place distances are recomputed, because the filtering
        // below depends on both.
        lastPlaceLocation = loc
        allPlaces = allPlaces.withDistanceFrom(loc)
        val state = snapshot() ?: return
        // Only the tab that asked gets the requested values; the other tab keeps its current ones.
        // For example, PLACES with filter F and a null sort gives places F and their current sort,
        // while trips keep both settings.
        val nextPlaceDist = if (targetTab == FeedContentTab.PLACES && distanceFilter != null) {
            distanceFilter
        } else {
            state.selectedDistanceFilter
        }
        // For the places tab, a null sort means keep the current place sort.
        val nextPlaceSort = if (targetTab == FeedContentTab.PLACES) {
            sort ?: state.selectedPlaceSort
        } else {
            state.selectedPlaceSort
        }
        val nextTripDist = if (targetTab == FeedContentTab.TRIPS && distanceFilter != null) {
            distanceFilter
        } else {
            state.selectedTripDistanceFilter
        }
        // A null sort from a distance-filter request leaves the trip sort as it is.
        val nextTripSort = if (targetTab == FeedContentTab.TRIPS && sort != null) {
            sort
        } else {
            state.selectedTripSort
        }
        // Server-sorted trip feeds have to be reloaded instead of filtered locally.
        if (targetTab == FeedContentTab.TRIPS && (nextTripSort.usesServerFeedSort() || state.selectedTripSort.usesServerFeedSort())) {
            allTrips = emptyList()
            lastRemoteRefreshAtMillis = 0L
            // Location, trip distance and trip sort are written before refresh, because refresh
            // reads its scope and sort from a snapshot.
            updateState { TripFeedReset(loc, nextTripDist, nextTripSort)(this) }
            refresh(this, showSpinner = false)
        } else {
            // Both tabs are re-filtered here, because the newly known location changes distances
            // on both.
            val trips = withContext(Dispatchers.Default) {
                allTrips.filterRemoteTrips(
                    tripType = state.selectedTripType,
                    categories = state.selectedTripCategories,
                    distanceFilter = nextTripDist,
                    sort = nextTripSort,
                    onlyWithPhotos = state.tripsOnlyWithPhotos,
                    query = state.tripsSearchQuery,
                    location = lastPlaceLocation,
                )
            }
            val places = withContext(Dispatchers.Default) {
                allPlaces.filterPublicPlaces(
                    query = state.placesSearchQuery,
                    categories = state.selectedPlaceCategories,
                    distanceFilter = nextPlaceDist,
                    sort = nextPlaceSort,
                    onlyWithPhotos = state.placesOnlyWithPhotos,
                    onlyWithCollections = state.placesOnlyWithCollections,
                )
            }
            updateState {
                // One update writes the location, both lists and all four chosen values.
                PlaceFeedReset(loc, targetTab, trips, places, nextTripDist, nextTripSort, nextPlaceDist, nextPlaceSort)(this)
            }
        }
    }


    // Re-filters all places off the main thread with the new photo filter and stores the result.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.togglePlacesOnlyWithPhotos(
        enabled: Boolean,
    ) {
        val currentState = snapshot() ?: return
        // Filters use the values captured in currentState, so places reflects the filters as
        // they were when the snapshot was taken.
        val places = withContext(Dispatchers.Default) {
            allPlaces.filterPublicPlaces(
                query = currentState.placesSearchQuery,
                categories = currentState.selectedPlaceCategories,
                distanceFilter = currentState.selectedDistanceFilter,
                sort = currentState.selectedPlaceSort,
                onlyWithPhotos = enabled,
                onlyWithCollections = currentState.placesOnlyWithCollections,
            )
        }
        // The flag and the places are written in one update so they always match.
        updateState {
            copy(
                placesOnlyWithPhotos = enabled,
                places = places,
            )
        }
    }

    // Re-filters all places off the main thread with the new collection filter and stores the result.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.togglePlacesOnlyWithCollections(
        enabled: Boolean,
    ) {
        // Re-filters places with the collections-only flag set to enabled, keeping the other
        // filters from this snapshot, then writes flag and list in one update.
        val currentState = snapshot() ?: return
        val places = withContext(Dispatchers.Default) {
            allPlaces.filterPublicPlaces(
                query = currentState.placesSearchQuery,
                categories = currentState.selectedPlaceCategories,
                distanceFilter = currentState.selectedDistanceFilter,
                sort = currentState.selectedPlaceSort,
                onlyWithPhotos = currentState.placesOnlyWithPhotos,
                onlyWithCollections = enabled,
            )
        }
        updateState {
            copy(
                placesOnlyWithCollections = enabled,
                places = places,
            )
        }
    }


    // Opens a place's detail. A place already in allPlaces is shown at once, then the detail is
    // fetched from the server, and on success it replaces the cached entry and the visible lists
    // are rebuilt.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openPlaceDetail(
        placeId: String
    ) {
        // Fast path: show cached data immediately if available
        val cached = allPlaces.find { it.id == placeId }
        // Cached detail shows now and is replaced once the remote fetch succeeds.
        if (cached != null) {
            // OpenPlaceDetailUpdate takes the cached place.
            updateState(OpenPlaceDetailUpdate(cached))
        }

        // Always fetch remote to ensure fresh data
        val fetchResult = withContext(Dispatchers.IO) {
            // The fetch runs even when the place was cached, so the cached view is only a
            // placeholder until this returns.
            feedRepository.getRemotePlaceDetail(placeId)
        }

        fetchResult.onSuccess { feedPlace ->
            val detailedPlace = withContext(Dispatchers.Default, DetailedPlaceLookup(fetchResult, this@SharedFeedContainer))
            // Drop any entry with the same id before adding, so each id appears once; then sort
            // newest first.
            allPlaces = (allPlaces.filterNot { it.id == detailedPlace.id } + detailedPlace)
                .sortedByDescending { it.createdAtMillis }
            // A new snapshot is taken because the filters may have changed while the detail was
            // loading.
            val currentState = snapshot() ?: SharedFeedUiState()
            val filteredLists = deriveRenderLists(currentState)
            // The detail and the rebuilt lists go into state together, so the opened place and the
            // list entry match.
            updateState(PlaceDetailSelection(detailedPlace, filteredLists))
        }.onFailure { error ->
            reportFeedFailure(
                FeedDiagnosticsSurface.PlaceDetail,
                error,
                mapOf("placeId" to placeId)
            )
            // Only show a toast if we don't have cached data to display
            if (cached == null) {
                // On failure, a place already shown from cache stays visible with no toast.
                action(
                    SharedFeedAction.ShowToast(
                        FeedMessage.PlaceOpenFailed
                    )
                )
            }
        }
    }

    // Asks the repository to retry the pending upload, then runs a spinner-less refresh. With
    // cached trips inside the TTL, that refresh reuses the cache instead of reloading.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.retryPendingTrip(
        tripId: String){
        withContext(Dispatchers.IO) {
            feedRepository.retryTrip(tripId)
        }
        refresh(
            this,
            showSpinner = false
        )
    }



    // Cancels the upload in the repository only; no state is changed here.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.cancelPendingTrip(
        tripId: String,
    ) {
        withContext(Dispatchers.IO) {
            feedRepository.cancelTripUpload(tripId)
        }
    }

    // Unpublishes the user's own trip. It checks login and ownership, marks the id as deleting
    // while the request runs, and on success removes the trip locally before a forced reload.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.deleteOwnTrip(
        tripId: String,
    ) {
        // Ids are trimmed, so a padded id still matches the cached trip, and a blank id returns at
        // once.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        val state = snapshot() ?: return
        val currentUserId = state.currentUserId
        // Without a logged-in user, a toast is shown and nothing else happens.
        if (currentUserId == null) {
            action(SharedFeedAction.ShowToast(FeedMessage.LoginRequiredToDeletePost))
            return
        }

        val post = allTrips.firstOrNull { it.id == cleanTripId }
        // A trip that is not in allTrips gives null, which never equals the user id, so it is
        // treated as someone else's post.
        if (post?.userId != currentUserId) {
            action(SharedFeedAction.ShowToast(FeedMessage.OwnPostDeleteOnly))
            return
        }
        // A delete already in flight for this id makes repeat taps do nothing.
        if (cleanTripId in state.deletingTripIds) return

        updateState { copy(deletingTripIds = deletingTripIds + cleanTripId) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.unpublishRemoteTrip(cleanTripId)
        }
        // The deleting mark is cleared before the result is checked, so both success and failure
        // remove it.
        updateState { copy(deletingTripIds = deletingTripIds - cleanTripId) }
        // On failure the trip stays in allTrips and in the list; the failure is reported and a
        // toast is shown.
        if (result.isFailure) {
            reportFeedFailure(
                FeedDiagnosticsSurface.UnpublishTrip,
                result.exceptionOrNull(),
                mapOf("tripId" to cleanTripId, "operation" to "delete_own_trip"),
            )
            action(SharedFeedAction.ShowToast(FeedMessage.PostDeleteFailed))
            return
        }

        // The trip and its gallery cache are removed before the lists are rebuilt, so it
        // disappears at once, without waiting for the server.
        allTrips = allTrips.filterNot { it.id == cleanTripId }
        tripGalleryCache.remove(cleanTripId)
        val latestState = snapshot() ?: SharedFeedUiState(currentUserId = currentUserId)
        val renderLists = deriveRenderLists(latestState)
        updateState { DeleteOwnTripRemoveTrip(renderLists, cleanTripId)(this) }
        action(SharedFeedAction.ShowToast(FeedMessage.PostDeleted))
        // Zeroing the stamp makes the refresh below reload from the server instead of reusing the
        // cache.
        lastRemoteRefreshAtMillis = 0L
        refresh(this, showSpinner = false)
    }


    // Opens the photo viewer after normalizing the photos and checking the start index; when
    // safeFeedGalleryInitialIndex gives null, a toast is shown instead.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openGallery(
        title: String,
        photos: List<RemotePoi>,
        initialIndex: Int
    ) {
        val galleryPhotos = photos.normalizeFeedGalleryPhotos()
        // Works from the normalized list's size, so the index matches the photos actually shown.
        val safeInitialIndex = safeFeedGalleryInitialIndex(initialIndex, galleryPhotos.size)
        if (safeInitialIndex == null) {
            action(SharedFeedAction.ShowToast(FeedMessage.GalleryMissing))
            return
        }
        updateState {
            // GalleryOpenState takes the title, the normalized photos and the checked index.
            GalleryOpenState(title, galleryPhotos, safeInitialIndex)(this)
        }
    }

    // Opens a trip's full gallery. Photos come from tripGalleryCache when present; otherwise the
    // public trip detail is fetched once, and its photos are cached and shown.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openTripGallery(
        tripId: String,
        title: String,
        initialIndex: Int
    ) {
        // A blank id returns with no toast.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) {
            return
        }
        val cachedPhotos = tripGalleryCache[cleanTripId]
        if (cachedPhotos != null) {
            // A cache hit skips the network call entirely.
            openGallery(title, cachedPhotos, initialIndex)
            return
        }
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // A missing data source becomes an exception here, so it is reported and shown
                // through the same failure path as an API error.
                val dataSource = serverTripDataSource
                    ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
                when (
                    val apiResult = dataSource.getPublicTripDetail(
                        tripId = cleanTripId,
                        clientRequestId = requestIdProvider()
                    )
                ) {
                    is TripForFunApiResult.Success -> apiResult.data.pois
                        .sortedBy { it.orderIndex }
                        .filter { !it.imageUrl.isNullOrBlank() }
                    is TripForFunApiResult.Failure -> throw TripForFunApiException(apiResult.error)
                }
            }
        }
        // Failure reports the error under TripDetail with the trip id and shows a toast; nothing
        // is cached, so the next open tries again.
        result.onFailure { throwable ->
            reportFeedFailure(
                surface = FeedDiagnosticsSurface.TripDetail,
                throwable = throwable,
                metadata = mapOf("tripId" to cleanTripId, "operation" to "open_trip_gallery")
            )
            action(SharedFeedAction.ShowToast(FeedMessage.GalleryOpenFailed))
        }
        // Caches the photos only on success; openGallery then normalizes them before display.
        result.onSuccess { photos ->
            tripGalleryCache[cleanTripId] = photos
            openGallery(title, photos, initialIndex)
        }
    }


    // Grows a trip's preview to at least minPhotoCount photos (kept within 4..32). The trip's public
    // details are fetched once, filtered to photos with an image and cached for later calls.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.loadTripGalleryPreview(
        tripId: String,
        minPhotoCount: Int,
    ) {
        // A blank id or a trip missing from allTrips returns without a fetch.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        val summary = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        // Clamps the request. For example, 2 becomes 4, 50 becomes 32, and 10 stays 10.
        val requestedPhotoCount = minPhotoCount.coerceIn(4, 32)
        // Only preview photos with a non-blank image URL count, so entries without images do not
        // satisfy the request.
        val existingPhotoCount = summary.previewPois.count { !it.imageUrl.isNullOrBlank() }
        if (existingPhotoCount >= requestedPhotoCount) return

        val cachedPhotos = tripGalleryCache[cleanTripId]
        if (cachedPhotos != null) {
            // Nothing is done when the cache holds no more photos than the preview already shows.
            if (existingPhotoCount >= cachedPhotos.size) return
            // Asks for at most as many photos as the cache has. For example, a request of 12
            // against 7 cached photos takes 7.
            updateTripGalleryPreview(
                cleanTripId,
                cachedPhotos,
                requestedPhotoCount.coerceAtMost(cachedPhotos.size),
            )
            return
        }

        // A fetch already running for this trip makes the second call return at once.
        if (!loadingTripGalleryPreviews.add(cleanTripId)) return

        val loadResult = withContext(Dispatchers.IO) {
            runCatching {
                val dataSource = serverTripDataSource
                    ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
                val requestId = requestIdProvider()
                when (val result = dataSource.getPublicTripDetail(cleanTripId, requestId)) {
                    is TripForFunApiResult.Success -> result.data.pois
                        .sortedBy { it.orderIndex }
                        .filter { !it.imageUrl.isNullOrBlank() }
                    is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
                }
            }
        }
        // The loading mark is removed right after the fetch, before success or failure is handled,
        // so a failed fetch can be tried again.
        loadingTripGalleryPreviews.remove(cleanTripId)

        if (loadResult.isFailure) {
            reportFeedFailure(
                FeedDiagnosticsSurface.TripDetail,
                loadResult.exceptionOrNull(),
                mapOf(
                    "tripId" to cleanTripId,
                    "operation" to "load_trip_gallery_preview",
                ),
            )
            // On failure the trip keeps its current preview and nothing is cached.
            return
        }

        val photos = loadResult.getOrThrow().normalizeFeedGalleryPhotos()
        // With no usable photos, nothing is cached or changed, so a later call fetches again.
        if (photos.isEmpty()) return

        tripGalleryCache[cleanTripId] = photos
        updateTripGalleryPreview(
            cleanTripId,
            photos,
            requestedPhotoCount.coerceAtMost(photos.size),
        )
    }


  // Keeps only the first requestedCount photos as the trip's gallery preview, then re-derives the render lists.
  private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.updateTripGalleryPreview(tripId: String, photos: List<RemotePoi>, requestedCount: Int) {
    // The preview takes the first requestedCount photos, in the order given.
    val selectedPhotos = photos.take(requestedCount)
    allTrips = allTrips.map { trip ->
      if (trip.id == tripId) {
        trip.copy(
          previewPois = selectedPhotos,
          poiCount = maxOf(trip.poiCount, photos.size),
        )
      } else {
        trip
      }
    }

    // Rebuilt after allTrips changes, so the filtered trip list shows the new preview.
    val renderLists = deriveRenderLists(snapshot() ?: SharedFeedUiState())
    updateState { UpdateTripGalleryPreviewUpdate(renderLists, this@SharedFeedContainer)(this) }
  }

    // Toggles the like state of a shared trip, updating the state optimistically and
    // rolling it back when the remote call fails.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripLike(tripId: String) {
        // Likes are only toggled for trips present in allTrips; unknown or blank ids return
        // quietly.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        val currentTrip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        var alreadyReacting = false
        // The in-flight check reads reactingTripIds from current state, so only one like request
        // per trip runs at a time.
        withState {
            if (cleanTripId in reactingTripIds) alreadyReacting = true
        }
        if (alreadyReacting) return

        // The social values in place before the tap are kept, so a failed request can restore them
        // exactly.
        val previousSocial = currentTrip.feedSocialFromCompatibility()
        val nextLiked = !previousSocial.likedByCurrentUser
        // The count is floored at zero. For example, unliking with likeCount 0 gives 0, not -1,
        // while liking with 4 gives 5.
        val optimisticSocial = previousSocial.copy(
            likeCount = (previousSocial.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
            likedByCurrentUser = nextLiked,
        )
        // The fifth argument, true, is reactingLike, which marks this trip as having a like
        // request in flight.
        updateTripSocialState(
            this,
            cleanTripId,
            optimisticSocial,
            true,
        )

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripLiked(cleanTripId, nextLiked)
        }
        // On success the server's social values replace the optimistic ones, and the in-flight
        // mark is cleared.
        if (result.isSuccess) {
            updateTripSocialState(
                this,
                cleanTripId,
                result.getOrThrow(),
                false,
            )
            return
        }

        // On failure the previous values come back, the mark is cleared, and a toast is shown.
        updateTripSocialState(
            this,
            cleanTripId,
            previousSocial,
            false,
        )
        action(SharedFeedAction.ShowToast(FeedMessage.LikeUpdateFailed))
    }



    // Toggles a trip's saved state: updates the social state optimistically, saves through the
    // repository, and rolls back with a toast on failure.
    internal suspend fun toggleTripSave(
        context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        tripId: String,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) {
            return
        }
        // Only trips present in allTrips can be saved; blank or unknown ids return with no change.
        val trip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        var shouldReject = false
        context.withState {
            // A save already in flight rejects this one before any optimistic change or
            // repository call.
            if (cleanTripId in reactingSaveTripIds) shouldReject = true
        }
        if (shouldReject) {
            return
        }

        // These values before the tap are kept for the rollback in the failure branch.
        val previousSocial = trip.feedSocialFromCompatibility()
        val nextSaved = !previousSocial.savedByCurrentUser
        // Same zero floor as likes. For example, unsaving with saveCount 0 stays 0.
        val optimisticSocial = previousSocial.copy(
            saveCount = (previousSocial.saveCount + if (nextSaved) 1 else -1).coerceAtLeast(0),
            savedByCurrentUser = nextSaved,
        )
        updateTripSocialState(
            context = context,
            tripId = cleanTripId,
            social = optimisticSocial,
            reactingSave = true,
        )

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripSaved(cleanTripId, nextSaved)
        }
        // Both branches clear reactingSave. Success keeps the server's values, and failure
        // restores previousSocial and shows a toast.
        result.fold(
            onSuccess = { social ->
                updateTripSocialState(
                    context = context,
                    tripId = cleanTripId,
                    social = social,
                    reactingSave = false,
                )
            },
            onFailure = {
                updateTripSocialState(
                    context = context,
                    tripId = cleanTripId,
                    social = previousSocial,
                    reactingSave = false,
                )
                context.action(SharedFeedAction.ShowToast(FeedMessage.SaveUpdateFailed))
            },
        )
    }



    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripRecommend(
        tripId: String
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        // 获取目标行程当前状态
        val currentTrip = allTrips
            .firstOrNull { it.id == cleanTripId }
            ?: return

        // 该行程已有进行中的推荐请求时忽略本次操作
        var alreadyReacting = false
        // Any trip already in reactingRecommendTripIds makes this tap a no-op, so repeated taps
        // cannot send overlapping requests.
        withState {
            // The check reads the same state set that updateTripSocialState fills through
            // reactingRecommend.
            alreadyReacting = reactingRecommendTripIds.contains(cleanTripId)
        }
        if (alreadyReacting) return

        // 计算乐观更新后的新状态（UI 立即响应，后台再同步）
        val previousSocial = currentTrip.feedSocialFromCompatibility()
        val nextRecommended = !previousSocial.recommendedByCurrentUser
        // For example, recommending with a count of 2 gives 3, and un-recommending with 0 stays 0.
        val optimisticSocial = previousSocial.copy(
            recommendationCount = (previousSocial.recommendationCount + if (nextRecommended) 1 else -1)
                .coerceAtLeast(0),
            recommendedByCurrentUser = nextRecommended,
        )

        // 乐观更新 UI
        updateTripSocialState(this, cleanTripId, optimisticSocial, reactingRecommend = true)

        // 发送请求到云端
        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripRecommended(cleanTripId, nextRecommended)
        }
        result.onSuccess { dto ->
            // 请求成功，用服务器返回的最终状态更新 UI
            updateTripSocialState(this, cleanTripId, dto, reactingRecommend = false)
        }.onFailure {
            // 请求失败，回滚到乐观更新前的状态，并弹出失败提示
            updateTripSocialState(this, cleanTripId, previousSocial, reactingRecommend = false)
            // The toast follows the rollback, so the counters are already restored when it is
            // shown.
            action(SharedFeedAction.ShowToast(FeedMessage.RecommendUpdateFailed))
        }
    }


    /**
     * Toggles the verified-visit flag on a trip: applies an optimistic update, saves it remotely
     * and restores the previous social state on failure.
     */
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripVerifiedVisit(
        tripId: String,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        val trip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        // While the trip is listed in reactingVerifiedVisitTripIds, a repeat toggle is dropped.
        var alreadyReacting = false
        withState {
            alreadyReacting = this.reactingVerifiedVisitTripIds.contains(cleanTripId)
        }
        if (alreadyReacting) return

        // The original values are kept for the rollback in onFailure.
        val originalSocial = trip.feedSocialFromCompatibility()
        val nextVerifiedByCurrentUser = !originalSocial.verifiedByCurrentUser
        // For example, toggling on with 6 visits gives 7, and toggling off with 0 stays 0.
        val optimisticSocial = originalSocial.copy(
            verifiedVisitCount = (
                originalSocial.verifiedVisitCount +
                    if (nextVerifiedByCurrentUser) 1 else -1
                ).coerceAtLeast(0),
            verifiedByCurrentUser = nextVerifiedByCurrentUser,
        )
        updateTripSocialState(
            context = this,
            tripId = cleanTripId,
            social = optimisticSocial,
            reactingVerifiedVisit = true,
        )

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripVerifiedVisit(cleanTripId, nextVerifiedByCurrentUser)
        }
        // Both branches clear reactingVerifiedVisit. Failure also restores originalSocial and
        // shows a toast.
        result.fold(
            onSuccess = { social ->
                updateTripSocialState(
                    context = this,
                    tripId = cleanTripId,
                    social = social,
                    reactingVerifiedVisit = false,
                )
            },
            onFailure = {
                updateTripSocialState(
                    context = this,
                    tripId = cleanTripId,
                    social = originalSocial,
                    reactingVerifiedVisit = false,
                )
                action(SharedFeedAction.ShowToast(FeedMessage.VisitUpdateFailed))
            },
        )
    }

    // Opens the list of users who liked a trip. The sheet opens first with the trip's title, which
    // is empty when the trip is not cached, and the loaded result is applied afterwards.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.showTripLikeUsers(
        tripId: String,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        val title = allTrips.firstOrNull { it.id == cleanTripId }?.title.orEmpty()
        // The sheet opens before the request, so the user sees it while the list loads.
        updateState { ShowTripLikeUsersUpdate(cleanTripId, title)(this) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripLikeUsers(cleanTripId)
        }
        updateState {
            // The result, success or failure, is handed to ShowTripLikeUsersResultUpdate with the
            // trip id.
            ShowTripLikeUsersResultUpdate(cleanTripId, result)(this)
        }
    }

    // Opens the comments sheet for a cached trip, loads the first page, and then syncs the trip's
    // social counters from the response.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openTripComments(
        tripId: String,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        val trip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        // The sheet opens before loading; trips not in allTrips return without opening it.
        updateState(TripCommentsOpenUpdate(cleanTripId, trip))
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(cleanTripId)
        }
        updateState(TripCommentsLoadUpdate(cleanTripId, result))
        // Keep the feed's like/comment counters in sync with the freshly loaded page.
        result.getOrNull()?.let { response ->
            updateTripSocialState(this, cleanTripId, response.social)
        }
    }


    // Loads the next page of comments for the open comments sheet and applies the social data that comes back.
    internal suspend fun loadMoreComments(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>
    ) {
        val state = pipeline.snapshot()
        val sheetState = state.commentsSheet ?: return
        // The cursor is trimmed; a null or blank cursor means there is no further page, and the
        // method returns.
        val nextCursor = sheetState.nextCursor?.trim().orEmpty()
        // A load already running, first page or next, also makes this call return, which keeps
        // page requests from overlapping.
        if (nextCursor.isBlank() || sheetState.isLoading || sheetState.isLoadingMore) return

        // The trip id comes from the sheet, not from the feed, so the page matches the open sheet.
        val objectId = sheetState.objectKey.objectId
        pipeline.updateState { LoadMoreCommentsSetLoading()(this) }

        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(
                tripId = objectId,
                cursor = nextCursor,
            )
        }

        // LoadMoreCommentsApplyResult applies the result for this trip id.
        pipeline.updateState { LoadMoreCommentsApplyResult(objectId, result)(this) }
        // Only a successful page updates the trip's social counters.
        result.getOrNull()?.let { payload ->
            updateTripSocialState(pipeline, objectId, payload.social)
        }
    }


    // Validates the draft, checks that a user is logged in, saves the comment remotely
    // and then refreshes the trip's social state on success.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.submitComment() {
        val currentState = snapshot() ?: return
        val commentsSheet = currentState.commentsSheet ?: return
        val tripId = commentsSheet.objectKey.objectId
        val content = commentsSheet.draft.trim()
        // An empty draft sets an error on the sheet and sends nothing; this check comes before the
        // isSubmitting check.
        if (content.isBlank()) {
            updateState { copy(commentsSheet = this.commentsSheet?.copy(errorMessage = FeedMessage.CommentEmpty)) }
            return
        }
        if (commentsSheet.isSubmitting) return
        // The user id is read again from a new snapshot; a null or blank id shows a login toast.
        val currentUserId = snapshot()?.currentUserId
        if (currentUserId.isNullOrBlank()) {
            action(SharedFeedAction.ShowToast(FeedMessage.LoginRequiredToComment))
            return
        }

        // The draft is cleared and the sheet is marked as submitting before the request is sent.
        updateState {
            copy(
                commentsSheet = this.commentsSheet?.copy(
                    isSubmitting = true,
                    draft = "",
                    errorMessage = null,
                ),
            )
        }

        val result = withContext(Dispatchers.IO) {
            feedRepository.createRemoteTripComment(tripId = tripId, body = content)
        }
        // CommentSubmitResultUpdate handles the result for this trip id.
        updateState { CommentSubmitResultUpdate(tripId, result).update(this) }
        // Only success syncs the feed counters, from the social values in the response.
        if (result.isSuccess) {
            val social = result.getOrThrow().social
            updateTripSocialState(this, tripId, social)
        }
    }


    internal suspend fun deleteComment(
        context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        commentId: String
    ) {
        // A trimmed blank id returns at once.
        val cleanCommentId = commentId.trim()
        if (cleanCommentId.isBlank()) return

        // Without an open comments sheet there is no trip id to use, so the method returns.
        val sheet = context.snapshot().commentsSheet ?: return
        // A delete for this comment is already in flight.
        if (sheet.deletingCommentIds.contains(cleanCommentId)) return
        val tripId = sheet.objectKey.objectId

        // The comment is marked as deleting before the request, which the check above uses to skip
        // repeat taps.
        context.updateState { DeleteCommentMarkDeleting(cleanCommentId)(this) }
        val result = withContext(Dispatchers.IO) { feedRepository.deleteRemoteTripComment(cleanCommentId) }
        // DeleteCommentApplyResult gets the result whether it succeeded or failed.
        context.updateState { DeleteCommentApplyResult(tripId, result, cleanCommentId)(this) }

        if (result.isSuccess) {
            updateTripSocialState(context = context, tripId = tripId, social = result.getOrThrow().social)
        }
    }

    // The one path for writing social data. It replaces the trip's social values in allTrips,
    // rebuilds the lists from a new snapshot, and passes each in-flight flag to
    // UpdateTripSocialStateUpdate. Callers that only sync counters pass no flag, leaving each as
    // null.
    private suspend fun updateTripSocialState(
        context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        tripId: String,
        social: FeedSocialDto,
        reactingLike: Boolean? = null,
        reactingSave: Boolean? = null,
        reactingRecommend: Boolean? = null,
        reactingVerifiedVisit: Boolean? = null
    ) {
        // Keep the cached trip list in sync with the new social data before re-deriving the feed.
        allTrips = allTrips.map { trip ->
            if (trip.id == tripId) trip.withFeedSocial(social) else trip
        }
        // The snapshot is taken after allTrips changes, so the rebuilt lists include the new
        // counters.
        val state = context.snapshot()
        val renderLists = deriveRenderLists(state)
        context.updateState {
            UpdateTripSocialStateUpdate(
                renderLists = renderLists,
                tripId = tripId,
                reactingLike = reactingLike,
                reactingSave = reactingSave,
                reactingRecommend = reactingRecommend,
                reactingVerifiedVisit = reactingVerifiedVisit,
                container = this@SharedFeedContainer,
            )(this)
        }
    }

    // Applies social values that come from outside this container to one trip; blank ids are
    // ignored.
    internal suspend fun PipelineContext<
            SharedFeedUiState,
            SharedFeedIntent,
            SharedFeedAction,
            >.applyTripSocial(
        tripId: String,
        social: FeedSocialDto,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        updateTripSocialState(this, cleanTripId, social)
    }

    // Adds a feed trip to the active builder session. It fetches the full public trip detail,
    // passes it to the basket repository, and reports the outcome as a toast.
    internal suspend fun PipelineContext<
            SharedFeedUiState,
            SharedFeedIntent,
            SharedFeedAction,
            >.saveToBuilder(
        tripId: String,
    ) {
        // Only trips present in allTrips can be added; the id is not trimmed here.
        val summary = allTrips.firstOrNull { it.id == tripId } ?: return
        val alreadySaving = Ref.BooleanRef()
        // SaveToBuilderAlreadySavingCheck sets the flag from the current state for this trip id.
        withState { SaveToBuilderAlreadySavingCheck(alreadySaving, tripId)(this) }
        // A save for this trip is already running.
        if (alreadySaving.element) return

        // Marks the trip as saving before the network call.
        updateState { SaveToBuilderAddUpdate(tripId)(this) }

        // Holds the fetched detail outside runCatching, so the failure report can include its
        // route data even when the basket step fails. It stays null when the detail fetch itself
        // failed.
        var targetRemoteTrip: RemoteTrip? = null
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val dataSource = serverTripDataSource
                    ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
                val detailResponse = when (
                    val detail = dataSource.getPublicTripDetail(
                        tripId = summary.id,
                        clientRequestId = requestIdProvider(),
                    )
                ) {
                    is TripForFunApiResult.Success -> detail.data
                    is TripForFunApiResult.Failure -> throw TripForFunApiException(detail.error)
                }
                targetRemoteTrip = detailResponse
                // A null activeSessionId is passed, and the item is tagged as added from the feed.
                basketRepository.addRemoteTripToActiveSession(
                    activeSessionId = null,
                    trip = detailResponse,
                    addedFrom = BuilderSessionItemAddedFrom.FEED,
                )
            }
        }

        // The saving mark is cleared on both success and failure, before the toast is sent.
        updateState { SaveToBuilderRemoveUpdate(tripId)(this) }

        if (result.isFailure) {
            val error = result.exceptionOrNull()
            // This failure bypasses the throttle, so every failed add is sent to diagnostics.
            reportFeedFailure(
                surface = FeedDiagnosticsSurface.TripDetail,
                throwable = error,
                metadata = targetRemoteTrip.feedSaveRouteDiagnostics() + mapOf(
                    "tripId" to tripId,
                    "operation" to "save_to_builder",
                ),
                bypassThrottle = true,
            )
            // feedPlanToastMessage picks the toast for this error, with TripAddFailed as the
            // fallback.
            action(SharedFeedAction.ShowToast(error.feedPlanToastMessage(FeedMessage.TripAddFailed)))
        } else {
            val snapshot = result.getOrThrow()
            // The toast shows how many items the session holds after the add.
            action(SharedFeedAction.ShowToast(FeedMessage.TripAddedToBasket(snapshot.items.size)))
        }
    }



    /**
     * Bookmarks a public place from the feed directly onto the active trip basket session
     * without leaving the screen.
     *
     * Any failure of the repository call is captured in a [Result] and reported as a toast.
     */
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.savePlaceToBuilder(
        placeId: String,
    ) {
        // Unknown place ids return without any state change.
        val place = allPlaces.firstOrNull { it.id == placeId } ?: return

        var isAlreadySaving = false
        // A place already in savingToBuilderPlaceIds is still being saved, so repeated taps return
        // here instead of adding it twice.
        withState { isAlreadySaving = isPlaceSavingToBuilder(this, placeId) }
        if (isAlreadySaving) return

        // Marks the place as saving before the repository call; the mark is removed afterwards on
        // both outcomes.
        updateState { addSavingToBuilderPlaceId(this, placeId) }

        val result = withContext(Dispatchers.IO) {
            runCatching {
                // Positional arguments: no active session id, the cached place, and the feed as
                // the source.
                basketRepository.addPublicPlaceToActiveSession(
                    null,
                    place,
                    BuilderSessionItemAddedFrom.FEED,
                )
            }
        }

        // The saving mark is cleared before the outcome is handled, so a failed add can be tried
        // again.
        updateState { removeSavingToBuilderPlaceId(this, placeId) }

        result.fold(
            onSuccess = { session ->
                action(
                    SharedFeedAction.ShowToast(
                        FeedMessage.PlaceAddedToBasket(count = session.items.size),
                    ),
                )
            },
            onFailure = {
                action(SharedFeedAction.ShowToast(FeedMessage.PlaceAddFailed))
            },
        )
    }



// Saves a cached place to the user's saved places, skipping places that isPlaceSkipped rejects,
// and reports the outcome as a toast.
internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.savePlaceToMyPlaces(
    placeId: String
) {
    val place = allPlaces.firstOrNull { it.id == placeId } ?: return
    // Skip places that are already saved or currently being saved
    var shouldSkip = false
    withState {
        shouldSkip = isPlaceSkipped(this, placeId)
    }
    if (shouldSkip) return
    // Marks the place as being saved before the repository call.
    updateState { addSavingToMyPlacesPlaceId(this, placeId) }

    val result = withContext(Dispatchers.IO) {
        runCatching { savedPlaceRepository.save(place) }
    }
    // Success and failure apply different state updates, each followed by its own toast.
    if (result.isSuccess) {
        updateState { SavePlaceResultUpdate(placeId, result)(this) }
        action(SharedFeedAction.ShowToast(FeedMessage.PlaceSaved))
    } else {
        updateState { SavePlaceRemoveUpdate(placeId)(this) }
        action(SharedFeedAction.ShowToast(FeedMessage.PlaceSaveFailed))
    }
}

    // Handles each pending-upload emission. It stores the list, shows it only in ALL scope, and
    // forces a remote reload when the set of pending ids changed since a previous non-empty set.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.onPendingTripsChanged(
        pendingTrips: List<PendingFeedTrip>
    ) {
        val pendingIds = pendingTrips.mapTo(mutableSetOf()) { it.tripId }
        // For example, going from {a, b} to {a} reloads, going from {} to {a} does not, and an
        // unchanged {a} does not.
        val shouldRefreshRemote = lastPendingIds.isNotEmpty() && pendingIds != lastPendingIds
        lastPendingIds = pendingIds
        allPendingTrips = pendingTrips
        updateState {
            copy(
                pendingTrips = if (audienceScope == FeedAudienceScope.ALL) {
                    allPendingTrips.filterPendingTripsByType(selectedTripType, tripsSearchQuery)
                } else {
                    emptyList()
                }
            )
        }
        if (!shouldRefreshRemote) return
        // Zeroing the stamp stops refresh from reusing the cached trips.
        lastRemoteRefreshAtMillis = 0L
        refresh(this, showSpinner = false)
    }


    // Takes a new trip list pushed by the remote-feed flow, then reloads places and saved ids and
    // rebuilds both lists; emissions are ignored unless the scope is ALL.
    internal suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.onRemoteFeedChanged(
        trips: List<RemoteTripSummary>
    ) {
        val current = snapshot()
        if (current.audienceScope != FeedAudienceScope.ALL) return
        // Replaces allTrips without touching lastRemoteRefreshAtMillis, so the refresh TTL still
        // counts from the last refresh.
        allTrips = trips
        val placesResult = withContext(Dispatchers.IO) {
            feedRepository.getRemotePlaces()
        }
        // A places failure is only reported; the old allPlaces stay in use.
        placesResult.onFailure { error ->
            reportFeedFailure(
                surface = FeedDiagnosticsSurface.PlacesList,
                throwable = error,
                metadata = mapOf("operation" to "remote_feed_changed")
            )
        }
        if (placesResult.isSuccess) {
            allPlaces = withContext(Dispatchers.Default) {
                PlacesWithDistance(placesResult, this@SharedFeedContainer)()
            }
        }
        val savedPlaceIds = withContext(Dispatchers.IO) { savedPlaceRepository.getSavedPlaceIds() }
        // The snapshot is taken after both caches are updated, so the derived lists include the
        // new trips and places.
        val derived = deriveRenderLists(snapshot())
        updateState {
            RemoteFeedState(
                renderLists = derived,
                requestedTrips = trips,
                placesResult = placesResult,
                savedPlaceIds = savedPlaceIds
            )(this)
        }
    }

    // Sends one failure diagnostic. The error kind comes from the diagnostic problem code, then
    // the API client error kind, then the exception class name, else "Unknown". The summary comes
    // in the same order, cut to 180 characters, else empty. The surface category, kind, summary
    // and operation form the throttle key.
    internal fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.reportFeedFailure(
        surface: FeedDiagnosticsSurface,
        throwable: Throwable?,
        metadata: Map<String, String> = emptyMap(),
        bypassThrottle: Boolean = false
    ) {
        // Without a diagnostics source the method returns before any key is recorded.
        val source = diagnosticsDataSource ?: return
        val now = System.currentTimeMillis()
        val diagnosticProblem = throwable?.tripForFunDiagnosticProblemOrNull()
        val apiClientError = throwable?.tripForFunApiClientErrorOrNull()
        val kind = diagnosticProblem?.code
            ?: apiClientError?.diagnosticKind()
            ?: throwable?.javaClass?.simpleName
            ?: "Unknown"
        val diagnosticSummary = diagnosticProblem?.safeSummary()?.take(180)
            ?: apiClientError?.safeDiagnosticSummary()?.take(180)
            ?: throwable?.let { error -> error.safeTripForFunDiagnosticSummary()?.take(180) }
            ?: ""
        // For example, an IOException with an empty summary during delete_own_trip gives a key of
        // the surface category, then "IOException", an empty field and "delete_own_trip", joined
        // with "|".
        val key = listOf(
            surface.category,
            kind,
            diagnosticSummary,
            metadata["operation"].orEmpty()
        ).joinToString("|")
        val lastReportedAt = lastFeedDiagnosticAtByKey[key] ?: 0L
        // The same key within 600_000 ms is dropped unless bypassThrottle is set. A bypassed send
        // still records its time.
        if (!bypassThrottle && now - lastReportedAt < CLIENT_FEED_DIAGNOSTIC_THROTTLE_MILLIS) return
        // The time is recorded before the send starts, so a send that later fails still counts
        // toward the throttle.
        lastFeedDiagnosticAtByKey[key] = now

        // The send runs in the pipeline's scope on Dispatchers.IO, so the caller does not wait for
        // it. The added baseUrl and appVersion entries replace any caller keys with the same
        // names, because the right-hand map wins in Map.plus.
        launch(Dispatchers.IO) {
            // A failed send is swallowed and never reaches the pipeline.
            reportFeedFailure(
                container = this@SharedFeedContainer,
                metadata = metadata + mapOf(
                    "baseUrl" to BuildConfig.REMOTE_TRIP_SHARE_BASE_URL,
                    "appVersion" to BuildConfig.VERSION_NAME,
                ),
                throwable = throwable,
                surface = surface,
                errorClass = kind,
                errorMessage = diagnosticSummary,
                dataSource = source,
                now = now,
            )
        }
    }
}

/**
 * Carries a message and whether server configuration is needed; needsServerConfig defaults to
 * false.
 */
data class AddPlaceUploadResult(
    val message: String,
    val needsServerConfig: Boolean = false,
)
