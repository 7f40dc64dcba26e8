package com.example.tripforfun

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Defaults use the application context, so this container never holds an Activity context. The
 * default repositories and server data sources all share the one authRepository passed first. The
 * server data sources may be null.
 */
class SharedFeedContainer(
    context: Context,
    private val authRepository: AuthRepository = AuthRepository(),
    private val feedRepository: SharedFeedRepository = SharedFeedRepository(
        context = context.applicationContext,
        authRepository = authRepository,
    ),
    private val serverTripDataSource: ServerTripRemoteDataSource? = createTripForFunServerTripDataSource(authRepository),
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val basketRepository: TripBasketRepository = TripBasketRepository(context.applicationContext),
    private val savedPlaceRepository: SavedPlaceRepository = SavedPlaceRepository(context.applicationContext),
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? = createTripForFunServerDiagnosticsDataSource(authRepository),
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    // This is kept separately because the constructor's context parameter is not stored.
    private val appContext = context.applicationContext
    private var lastPlaceLocation: FeedUserLocation? = null
    private var lastPendingIds: Set<String> = emptySet()
    private var allTrips: List<RemoteTripSummary> = emptyList()
    private var allPlaces: List<PublicPlaceFeedItem> = emptyList()
    private var allPendingTrips: List<PendingFeedTrip> = emptyList()
    private val tripGalleryCache = mutableMapOf<String, List<RemotePoi>>()
    private val loadingTripGalleryPreviews = mutableSetOf<String>()
    private var lastRemoteRefreshAtMillis: Long = 0L
    private val lastFeedDiagnosticAtByKey = mutableMapOf<String, Long>()

    override val store = store(SharedFeedUiState()) {
        configure { debuggable = BuildConfig.DEBUG; name = "SharedFeedStore" }
        // Returning null swallows the exception after showing it as the error text, so the store
        // keeps running. A null message falls back to the fixed text.
        recover { error -> updateState { copy(error = "Aktualizácia zlyhala: ${error.message ?: "neznáma chyba"}") }; null }
        // loadSession suspends until the session has loaded, so the observers and the first
        // refresh start only after isLoggedIn and connectedUserId are set. This first refresh
        // shows no spinner, unlike a user-triggered Refresh.
        init { loadSession(); observePendingTrips(); observeRemoteFeed(); refresh(showSpinner = false) }
        reduce { intent ->
            when (intent) {
                SharedFeedIntent.Refresh -> refresh(showSpinner = true)
                SharedFeedIntent.SetNativeAdsReady -> {
                    // Both flags are set together, and the lists are rebuilt because ads readiness
                    // is part of the state that the render step reads.
                    updateState { copy(includeNativeAds = true, isNativeAdsPhaseReady = true) }
                    val s = snapshot()
                    // Every filter intent follows the same order: write the new filter value, take
                    // a fresh snapshot, then rebuild the lists from it. Deriving from the state
                    // seen before the first updateState would render the previous filter values.
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.RecordRecentPlaceQuery -> updateState { copy(recentPlaceSearchQueries = (listOf(intent.query) + recentPlaceSearchQueries).distinct().take(8)) }
                SharedFeedIntent.ClearRecentPlaceQueries -> updateState { copy(recentPlaceSearchQueries = emptyList()) }
                is SharedFeedIntent.UpdatePlacesSearchQuery -> {
                    updateState { copy(placesSearchQuery = intent.query) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdateTripsSearchQuery -> {
                    updateState { copy(tripsSearchQuery = intent.query) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdatePublicTab -> {
                    updateState { copy(selectedPublicTab = intent.tab) }
                    // Tabs without a feed section skip marking. The mark runs in its own IO
                    // coroutine that is not awaited, so the render lists are rebuilt without
                    // waiting for it.
                    intent.tab.lastSelectedFeedSection()?.let { section ->
                        launch(Dispatchers.IO) {
                            feedRepository.markRemoteFeedSeen(section)
                        }
                    }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdatePlaceView -> {
                    updateState { copy(selectedPlaceView = intent.view) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdateTripView -> {
                    updateState { copy(selectedTripView = intent.view) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdateTripType -> {
                    updateState { copy(selectedTripType = intent.type) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.ToggleTripCategory -> {
                    updateState {
                        // This works on a copy of the set, so the set held by the previous state
                        // is never mutated. remove returns false when the category was absent, and
                        // in that case the category is added, which makes the toggle.
                        copy(selectedTripCategories = selectedTripCategories.toMutableSet().also { cats ->
                            if (!cats.remove(intent.category)) cats += intent.category
                        })
                    }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.ClearTripCategories -> {
                    updateState { copy(selectedTripCategories = setOf()) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdateTripDistance -> {
                    updateState { copy(selectedTripDistanceFilter = intent.filter) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdateTripSort -> {
                    updateState { copy(selectedTripSort = intent.sort) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.ToggleTripsOnlyWithPhotos -> {
                    updateState { copy(tripsOnlyWithPhotos = !tripsOnlyWithPhotos) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.ClearTripFilters -> {
                    updateState {
                        copy(
                            tripsSearchQuery = "",
                            selectedTripType = TripTypeFilter.ALL,
                            selectedTripCategories = setOf(),
                            selectedTripDistanceFilter = null,
                            selectedTripSort = TripFeedSort.LATEST,
                            tripsOnlyWithPhotos = false,
                        )
                    }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.ToggleCategory -> {
                    updateState {
                        // This is the same copy-and-toggle as for trip categories. The lambda's s
                        // shadows nothing here, because the snapshot val below is declared after
                        // it.
                        copy(selectedPlaceCategories = selectedPlaceCategories.toMutableSet().also { s ->
                            if (!s.remove(intent.category)) s += intent.category
                        })
                    }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.ClearPlaceCategories -> {
                    updateState { copy(selectedPlaceCategories = setOf()) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdateDistanceFilter -> {
                    updateState { copy(selectedDistanceFilter = intent.filter) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                is SharedFeedIntent.UpdatePlaceSort -> {
                    updateState { copy(selectedPlaceSort = intent.sort) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.TogglePlacesOnlyWithPhotos -> {
                    updateState { copy(placesOnlyWithPhotos = !placesOnlyWithPhotos) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.TogglePlacesOnlyWithCollections -> {
                    updateState { copy(placesOnlyWithCollections = !placesOnlyWithCollections) }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.ClearPlaceFilters -> {
                    updateState {
                        copy(
                            selectedPlaceCategories = setOf(),
                            placesSearchQuery = "",
                            selectedDistanceFilter = null,
                            selectedPlaceSort = PlaceFeedSort.LATEST_SHARE,
                            placesOnlyWithPhotos = false,
                            placesOnlyWithCollections = false,
                        )
                    }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.UseCurrentLocation -> useCurrentLocation()
                is SharedFeedIntent.UpdateManualLocation -> {
                    val lat = intent.lat; val lng = intent.lng
                    // This is set before the snapshot and rebuild below, because deriveRenderLists
                    // reads lastPlaceLocation directly rather than from state.
                    lastPlaceLocation = FeedUserLocation(lat, lng)
                    updateState {
                        copy(
                            userLocation = formatFeedLocation(lat, lng),
                            manualLat = lat, manualLng = lng, manualLocationMessage = null,
                        )
                    }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                // This resets the same fields as ClearPlaceFilters.
                SharedFeedIntent.ClearPlaceSearch -> {
                    updateState {
                        copy(
                            placesSearchQuery = "",
                            selectedPlaceCategories = emptySet(),
                            selectedDistanceFilter = null,
                            selectedPlaceSort = PlaceFeedSort.LATEST_SHARE,
                            placesOnlyWithPhotos = false,
                            placesOnlyWithCollections = false,
                        )
                    }
                    val s = snapshot()
                    val rl = deriveRenderLists(s)
                    updateState { copy(renderLists = rl) }
                }
                SharedFeedIntent.OpenAddPlace -> updateState { copy(showAddPlace = true, addPlaceMessage = null) }
                SharedFeedIntent.CloseAddPlace -> updateState { copy(showAddPlace = false, addPlaceMessage = null) }
                SharedFeedIntent.OpenEditor -> openEditor()
                SharedFeedIntent.RefreshRemoteDiagnostics -> refreshRemoteDiagnostics()
                SharedFeedIntent.DismissFeedSuggestedTabTooltip -> updateState {
                    copy(feedSuggestedTabTooltipDismissed = true)
                }
                SharedFeedIntent.DismissFeedScrollHint -> updateState {
                    // Hiding the scroll hint also counts as dismissing the suggested-tab tooltip.
                    copy(feedScrollHintVisible = false, feedSuggestedTabTooltipDismissed = true)
                }
                is SharedFeedIntent.FeedVisibleTabChanged -> updateState {
                    copy(feedVisibleTab = intent.tab)
                }
                // The retry runs in a launched coroutine so the reducer is not blocked by the
                // upload. If nothing is cached in allPendingTrips, it reads the pending trips from
                // the repository.
                SharedFeedIntent.RetryPendingTrips -> launch {
                    val state = snapshot()
                    // The state is captured before the upload starts, so the upload sees the
                    // filters and session as they were when the retry began.
                    val trips = allPendingTrips.ifEmpty { feedRepository.pendingTrips() }
                    uploadPendingFeedTrips(
                        trips = trips,
                        state = state,
                        enqueueOnFailure = false,
                        successMessage = "Pending Trip Thira sme zapisali ako social share.",
                        failureMessage = "Pending Trip sa nepodarilo zapísať. Skúste neskôr znova.",
                    )
                }
                SharedFeedIntent.DismissAddPlaceMessage -> updateState { copy(addPlaceMessage = null) }
                // This is a counter rather than a flag, so each trigger gives a distinct value
                // even when triggers repeat.
                SharedFeedIntent.SyncAllTriggered -> updateState { copy(syncCount = syncCount + 1) }
                is SharedFeedIntent.DetailOpened -> updateState { copy(activeDetailType = intent.type, activeDetailId = intent.id) }
                // The type and id are always cleared together, so a detail is never left half set.
                SharedFeedIntent.DetailDismissed -> updateState { copy(activeDetailType = null, activeDetailId = null) }
            }
        }
    }

    // Reads the current state without changing it.
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.snapshot(): SharedFeedUiState {
        // withState runs its block with the current state before it returns, so current is set by
        // the time the non-null assertion runs.
        var current: SharedFeedUiState? = null
        withState { current = this }
        return current!!
    }

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.loadSession() {
        val userId = withContext(Dispatchers.IO) {
            // Any failure while loading the session is treated the same as being logged out, and
            // sessionLoaded still becomes true.
            runCatching {
                authRepository.awaitSessionLoaded()
                authRepository.currentUserId
            }.getOrNull()
        }
        updateState {
            copy(
                sessionLoaded = true,
                isLoggedIn = userId != null,
                connectedUserId = userId,
                tripWriteMessage = if (userId == null) {
                    "Server duplicate guard sa aktivuje po prihlásení; pending Trips ostanú v tomto zariadení."
                } else {
                    // When a user is present, any existing message is kept rather than cleared.
                    tripWriteMessage
                },
            )
        }
    }

    // The filters run on Dispatchers.Default against the full cached allTrips and allPlaces lists,
    // not the current render lists. Clearing or loosening a filter therefore brings items back
    // without a refetch.
    private suspend fun deriveRenderLists(state: SharedFeedUiState): FeedRenderLists =
        withContext(Dispatchers.Default) {
            FeedRenderLists(
                publicTrips = allTrips.filterRemoteTrips(
                    selectedType = state.selectedTripType,
                    selectedCategories = state.selectedTripCategories,
                    distanceFilter = state.selectedTripDistanceFilter,
                    sort = state.selectedTripSort,
                    onlyWithPhotos = state.tripsOnlyWithPhotos,
                    query = state.tripsSearchQuery,
                    location = lastPlaceLocation,
                ),
                publicPlaces = allPlaces.filterPublicPlaces(
                    query = state.placesSearchQuery,
                    selectedCategories = state.selectedPlaceCategories,
                    distanceFilter = state.selectedDistanceFilter,
                    placeSort = state.selectedPlaceSort,
                    placesOnlyWithPhotos = state.placesOnlyWithPhotos,
                    placesOnlyWithCollections = state.placesOnlyWithCollections,
                ),
            )
        }
}

data class AddPlaceUploadResult(
    val message: String,
    val needsServerConfig: Boolean = false,
)
