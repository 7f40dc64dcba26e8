package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    private var allTrips: List<RemoteTripSummary> = emptyList()
    private var lastPlaceLocation: FeedUserLocation? = null
    private var lastRemoteRefreshAtMillis: Long = 0L

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.selectTripSort(
        sort: PublicPlaceSort,
    ) {
        val state = snapshot() ?: return
        // NEAREST cannot rank without a location, so the sort goes out as pendingSort with the
        // permission request and the state keeps its current sort.
        if (sort == PublicPlaceSort.NEAREST && lastPlaceLocation == null) {
            action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    tab = FeedContentTab.TRIPS,
                    pendingDistanceFilter = null,
                    pendingSort = sort,
                )
            )
            return
        }
        // Server-side sorts can't be applied to the cached list, so drop it and reload.
        if (usesServerFeedSort(sort) || usesServerFeedSort(state.selectedTripSort)) {
            allTrips = emptyList()
            // Zero marks the cached list as never loaded.
            lastRemoteRefreshAtMillis = 0L
            updateState {
                copy(
                    selectedTripSort = sort,
                    remoteTrips = emptyList(),
                    isLoading = true,
                    errorMessage = "",
                )
            }
            // isLoading is already set above, so no separate spinner is requested.
            refresh(showSpinner = false)
            return
        }
        // The other selections come from the snapshot taken at entry.
        val trips = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(
                tab = state.selectedTripType,
                categories = state.selectedTripCategories,
                distanceFilter = state.selectedTripDistanceFilter,
                sort = sort,
                onlyWithPhotos = state.tripsOnlyWithPhotos,
                query = state.tripsSearchQuery,
                userLocation = lastPlaceLocation,
            )
        }
        updateState { copy(selectedTripSort = sort, remoteTrips = trips) }
    }

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.selectTripDistanceFilter(
        filter: PublicPlaceDistanceFilter,
    ) {
        val state = snapshot() ?: return
        // A null maxMeters means no distance limit, which is the only filter that works without a
        // location.
        if (filter.maxMeters != null && lastPlaceLocation == null) {
            action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    tab = FeedContentTab.TRIPS,
                    pendingDistanceFilter = filter,
                    pendingSort = null,
                )
            )
            return
        }
        val trips = withContext(Dispatchers.Default) {
            allTrips.filterRemoteTrips(
                tab = state.selectedTripType,
                categories = state.selectedTripCategories,
                distanceFilter = filter,
                sort = state.selectedTripSort,
                onlyWithPhotos = state.tripsOnlyWithPhotos,
                query = state.tripsSearchQuery,
                userLocation = lastPlaceLocation,
            )
        }
        updateState { copy(selectedTripDistanceFilter = filter, remoteTrips = trips) }
    }

}
