package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private var lastRemoteRefreshAtMillis: Long = 0L

    /** Останнє відоме місцезнаходження для визначення «близько». */
    private var lastPlaceLocation: FeedUserLocation? = null
    /**
     * Unfiltered source list; the state's trips are always derived from it by filtering.
     */
    private var allTrips: List<RemoteTripSummary> = emptyList()

    private suspend fun selectTripTypeFilter(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        tripType: TripType,
    ) {
        val cur = snapshot(pipeline) ?: return
        // Filtering runs on the Default dispatcher, off the caller's thread.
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
        pipeline.updateState {
            // The new state is built from the snapshot taken before filtering, not from the state
            // at update time.
            cur.copy(selectedTripType = tripType, trips = filtered)
        }
    }

    private suspend fun selectAudienceScope(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        scope: FeedAudienceScope,
    ) {
        // Unlike the filters, a scope change still applies without a snapshot, starting from
        // default state.
        val cur = snapshot(pipeline) ?: SharedFeedUiState()
        // Choosing the current scope again does nothing, so the list is not cleared and reloaded.
        if (cur.audienceScope == scope) return
        // Clear the cached trips and refresh time together so nothing from the previous scope
        // remains before reloading.
        allTrips = emptyList()
        lastRemoteRefreshAtMillis = 0L
        pipeline.updateState { copy(audienceScope = scope, trips = allTrips) }
        refresh(pipeline, showSpinner = false)
    }

    private suspend fun toggleTripCategory(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        category: PublicPlaceCategory,
    ) {
        val cur = snapshot(pipeline) ?: return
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
        pipeline.updateState {
            copy(selectedTripCategories = next, trips = filtered)
        }
    }
}
