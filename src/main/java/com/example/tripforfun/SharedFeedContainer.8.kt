package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val appContext: Context,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    /**
     * Unfiltered source lists; the displayed lists in the UI state are derived from them.
     */
    internal var allTrips: List<RemoteTripSummary> = emptyList()
    internal var allPlaces: List<PublicPlaceFeedItem> = emptyList()
    internal var lastPlaceLocation: FeedUserLocation? = null
    private var lastRemoteRefreshAtMillis: Long = 0L

    /**
     * Handles the outcome of the place-location permission request: resolves the device location,
     * applies the requested distance filter and sort to the target tab and refreshes the place and
     * trip feeds.
     */
    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.onPlaceLocationPermissionResult(
        targetTab: FeedContentTab,
        distanceFilter: PublicPlaceDistanceFilter?,
        sort: PublicPlaceSort?,
        granted: Boolean,
    ) {
        // When permission is denied the state is left untouched, so the loading flag is never
        // raised.
        if (!granted) {
            action(SharedFeedAction.ShowToast(FeedMessage.LocationPermissionRequired))
            return
        }
        updateState { copy(isPlaceLocationLoading = true) }
        val geoFix = withContext(Dispatchers.IO) { resolvePendingPoiLocation(appContext, null) }
        val loc = geoFix?.let { fix -> FeedUserLocation(fix.lat, fix.lon) }
        if (loc == null) {
            // Every early exit after the flag is raised must clear it again.
            updateState { copy(isPlaceLocationLoading = false) }
            action(SharedFeedAction.ShowToast(FeedMessage.LocationUnavailable))
            return
        }
        lastPlaceLocation = loc
        // Place distances are recomputed from the new location before filtering, so the distance
        // filter and sort use fresh values.
        allPlaces = withDistanceFrom(allPlaces, loc)
        val state = snapshot() ?: return
        // The requested filter and sort apply only to the target tab; the other tab keeps its
        // current selection, as does a null argument.
        val nextPlaceDist = if (targetTab == FeedContentTab.PLACES && distanceFilter != null) {
            distanceFilter
        } else {
            state.selectedDistanceFilter
        }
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
        val nextTripSort = if (targetTab == FeedContentTab.TRIPS && sort != null) {
            sort
        } else {
            state.selectedTripSort
        }
        // Server-sorted trip feeds have to be reloaded instead of filtered locally.
        if (targetTab == FeedContentTab.TRIPS && (usesServerFeedSort(nextTripSort) || usesServerFeedSort(state.selectedTripSort))) {
            // Cached trips are dropped and reloaded through refresh instead of being filtered
            // locally.
            allTrips = emptyList()
            // Zeroing the timestamp marks the feed as never refreshed.
            lastRemoteRefreshAtMillis = 0L
            updateState {
                copy(
                    selectedTripDistanceFilter = nextTripDist,
                    selectedTripSort = nextTripSort,
                    hasDeviceLocationForPlaces = true,
                    isPlaceLocationLoading = false,
                )
            }
            refresh(showSpinner = false)
        } else {
            // Filtering runs on the Default dispatcher to keep list work off the caller's thread.
            val trips = withContext(Dispatchers.Default) {
                filterRemoteTrips(
                    remote = allTrips,
                    selectedTripTypes = state.selectedTripType,
                    selectedCategories = state.selectedTripCategories,
                    tripDistance = nextTripDist,
                    tripSort = nextTripSort,
                    onlyWithPhotos = state.tripsOnlyWithPhotos,
                    searchQuery = state.tripsSearchQuery,
                    userLocation = lastPlaceLocation,
                )
            }
            val places = withContext(Dispatchers.Default) {
                filterPublicPlaces(
                    places = allPlaces,
                    searchQuery = state.placesSearchQuery,
                    categories = state.selectedPlaceCategories,
                    distanceFilter = nextPlaceDist,
                    sort = nextPlaceSort,
                    onlyWithPhotos = state.placesOnlyWithPhotos,
                    onlyInCollections = state.placesOnlyWithCollections,
                )
            }
            updateState {
                copy(
                    hasDeviceLocationForPlaces = true,
                    isPlaceLocationLoading = false,
                    selectedDistanceFilter = nextPlaceDist,
                    selectedPlaceSort = nextPlaceSort,
                    selectedTripDistanceFilter = nextTripDist,
                    selectedTripSort = nextTripSort,
                    displayedTrips = trips,
                    displayedPlaces = places,
                )
            }
        }
    }

}
