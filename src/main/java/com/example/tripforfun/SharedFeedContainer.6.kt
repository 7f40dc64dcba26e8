package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

// Toggling the trips-only-with-photos filter and updating the trips and places search queries
// re-filter the loaded lists off the main dispatcher before updating the state.
class SharedFeedContainer : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    /**
     * The filters below read both lists, so they must be assigned before any of these intents
     * runs; reading a lateinit property before that throws.
     */
    private lateinit var allTrips: List<RemoteTripSummary>
    private lateinit var allPlaces: List<PublicPlaceFeedItem>
    private var lastPlaceLocation: FeedUserLocation? = null

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripsOnlyWithPhotos(
        enabled: Boolean
    ) {
        // If snapshot() yields null, the intent is dropped and the state is left unchanged.
        val state = snapshot() ?: return
        // The filter settings come from the snapshot taken before switching to
        // Dispatchers.Default, which keeps the list work off the main dispatcher.
        val nextTrips = withContext(Dispatchers.Default) {
            filterRemoteTrips(allTrips, state.selectedTripType, state.selectedTripCategories, state.selectedTripDistanceFilter, state.selectedTripSort, enabled, state.tripsSearchQuery, lastPlaceLocation)
        }
        updateState { copy(trips = nextTrips, tripsOnlyWithPhotos = enabled) }
    }

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.updateTripsSearchQuery(
        value: String
    ) {
        val state = snapshot() ?: return
        // Search input is capped at 80 characters
        val query = value.take(80)
        val nextTrips = withContext(Dispatchers.Default) {
            filterRemoteTrips(allTrips, state.selectedTripType, state.selectedTripCategories, state.selectedTripDistanceFilter, state.selectedTripSort, state.tripsOnlyWithPhotos, query, lastPlaceLocation)
        }
        // The truncated query is stored, so a 100-character input keeps only its first 80
        // characters and matches the filtered list.
        updateState { copy(tripsSearchQuery = query, trips = nextTrips) }
    }

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.updatePlacesSearchQuery(
        value: String
    ) {
        val state = snapshot() ?: return
        // Search input is capped at 80 characters
        val query = value.take(80)
        val nextPlaces = withContext(Dispatchers.Default) {
            filterPublicPlaces(allPlaces, query, state.selectedPlaceCategories, state.selectedDistanceFilter, state.selectedPlaceSort, state.placesOnlyWithPhotos, state.placesOnlyWithCollections)
        }
        updateState { copy(places = nextPlaces, placesSearchQuery = query) }
    }
}
