package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    // Cached places; filtering is recomputed on Dispatchers.Default whenever filters change.
    private var allPlaces: List<PublicPlaceFeedItem> = emptyList()

    // Last known device location for distance filtering and nearest sorting; while it is null,
    // location permission is requested first.
    private var lastPlaceLocation: FeedUserLocation? = null

    private suspend fun togglePlaceCategory(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        category: PublicPlaceCategory,
    ) {
        // Without a snapshot the intent is dropped and state stays as it was.
        val snapshot = snapshot(pipeline) ?: return
        // Choosing a category that is already selected removes it, so a second tap restores the
        // previous set.
        val toggled = if (category in snapshot.selectedPlaceCategories) {
            snapshot.selectedPlaceCategories - category
        } else {
            snapshot.selectedPlaceCategories + category
        }
        // Filtering runs on Dispatchers.Default with the snapshot's query, distance, sort and
        // flags; only the category set differs from the current state.
        val nextPlaces = withContext(Dispatchers.Default) {
            filterPublicPlaces(
                allPlaces = allPlaces,
                query = snapshot.placesSearchQuery,
                selectedCategories = toggled,
                selectedDistanceFilter = snapshot.selectedDistanceFilter,
                selectedSort = snapshot.selectedPlaceSort,
                onlyWithPhotos = snapshot.placesOnlyWithPhotos,
                onlyWithCollections = snapshot.placesOnlyWithCollections,
            )
        }
        pipeline.updateState {
            togglePlaceCategoryUpdate(
                nextPlaces = nextPlaces,
                nextCategories = toggled,
            )
        }
    }

    private suspend fun selectPlaceDistanceFilter(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        filter: PublicPlaceDistanceFilter,
    ) {
        val snapshot = snapshot(pipeline) ?: return
        // Filters with a null maxMeters need no location and apply at once. Bounded filters
        // without a known location only request permission, passing the wanted filter along, and
        // leave places and the current filter unchanged.
        if (filter.maxMeters != null && lastPlaceLocation == null) {
            pipeline.action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    tab = FeedContentTab.PLACES,
                    requestedFilter = filter,
                    requestedSort = null,
                ),
            )
            return
        }
        // The list is rebuilt from the entry snapshot with only the distance filter replaced.
        val nextPlaces = withContext(Dispatchers.Default) {
            filterPublicPlaces(
                allPlaces = allPlaces,
                query = snapshot.placesSearchQuery,
                selectedCategories = snapshot.selectedPlaceCategories,
                selectedDistanceFilter = filter,
                selectedSort = snapshot.selectedPlaceSort,
                onlyWithPhotos = snapshot.placesOnlyWithPhotos,
                onlyWithCollections = snapshot.placesOnlyWithCollections,
            )
        }
        pipeline.updateState {
            selectPlaceDistanceFilterUpdate(
                nextPlaces = nextPlaces,
                nextFilter = filter,
            )
        }
    }

    private suspend fun selectPlaceSort(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        sort: PublicPlaceSort,
    ) {
        val snapshot = snapshot(pipeline) ?: return
        // Only NEAREST needs a location; other sorts apply at once. Without a location the wanted
        // sort goes into the permission request and state is untouched.
        if (sort == PublicPlaceSort.NEAREST && lastPlaceLocation == null) {
            pipeline.action(
                SharedFeedAction.RequestPlaceLocationPermission(
                    tab = FeedContentTab.PLACES,
                    requestedFilter = null,
                    requestedSort = sort,
                ),
            )
            return
        }
        val nextPlaces = withContext(Dispatchers.Default) {
            filterPublicPlaces(
                allPlaces = allPlaces,
                query = snapshot.placesSearchQuery,
                selectedCategories = snapshot.selectedPlaceCategories,
                selectedDistanceFilter = snapshot.selectedDistanceFilter,
                selectedSort = sort,
                onlyWithPhotos = snapshot.placesOnlyWithPhotos,
                onlyWithCollections = snapshot.placesOnlyWithCollections,
            )
        }
        pipeline.updateState {
            selectPlaceSortUpdate(
                nextPlaces = nextPlaces,
                nextSort = sort,
            )
        }
    }

}
