package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    /**
     * Unfiltered source list. Each toggle filters from here rather than from feedItems, so turning
     * a filter off brings excluded places back.
     */
    private var allPlaces: List<PublicPlaceFeedItem> = emptyList()

    // Re-filters all places off the main thread with the new photo filter and stores the result.
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.togglePlacesOnlyWithPhotos(
        enabled: Boolean,
    ) {
        // With no state snapshot the toggle is dropped and the flag is not stored.
        val currentState = snapshot() ?: return
        // Filters use the values captured in currentState, so feedItems reflects the filters as
        // they were when the snapshot was taken.
        val places = withContext(Dispatchers.Default) {
            filterPublicPlaces(
                places = allPlaces,
                query = currentState.placesSearchQuery,
                categories = currentState.selectedPlaceCategories,
                distanceFilter = currentState.selectedDistanceFilter,
                sort = currentState.selectedPlaceSort,
                placesOnlyWithPhotos = enabled,
                placesOnlyWithCollections = currentState.placesOnlyWithCollections,
            )
        }
        // The flag and the items are written in one update so they always match. Only places go
        // into the rebuilt items; the other two arguments are empty.
        updateState {
            copy(
                placesOnlyWithPhotos = enabled,
                feedItems = buildSharedFeedItems(emptyList(), places, emptyList()),
            )
        }
    }

    // Re-filters all places off the main thread with the new collection filter and stores the result.
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.togglePlacesOnlyWithCollections(
        enabled: Boolean,
    ) {
        val currentState = snapshot() ?: return
        // Same steps as the photo toggle, with only the collections flag taken from the argument.
        val places = withContext(Dispatchers.Default) {
            filterPublicPlaces(
                places = allPlaces,
                query = currentState.placesSearchQuery,
                categories = currentState.selectedPlaceCategories,
                distanceFilter = currentState.selectedDistanceFilter,
                sort = currentState.selectedPlaceSort,
                placesOnlyWithPhotos = currentState.placesOnlyWithPhotos,
                placesOnlyWithCollections = enabled,
            )
        }
        updateState {
            copy(
                placesOnlyWithCollections = enabled,
                feedItems = buildSharedFeedItems(emptyList(), places, emptyList()),
            )
        }
    }
}
