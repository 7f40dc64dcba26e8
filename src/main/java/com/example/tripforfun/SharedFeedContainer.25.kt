package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private val savedPlaceRepository = SavedPlaceRepository

    private var lastRemoteRefreshAtMillis: Long = 0L
    private var lastPendingIds: Set<String> = emptySet()
    private var allPlaces: List<PublicPlaceFeedItem> = emptyList()
    private var allPendingTrips: List<PendingFeedTrip> = emptyList()

private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.savePlaceToMyPlaces(
    placeId: String
) {
    val place = allPlaces.firstOrNull { it.id == placeId } ?: return
    // Skip places that are already saved or currently being saved
    var shouldSkip = false
    withState {
        shouldSkip = placeId in savedPlaceIds || placeId in savingPlaceIds
    }
    if (shouldSkip) return
    // The id is marked as saving before the IO call, so a repeated request arriving meanwhile is
    // skipped by the check above.
    updateState { copy(savingPlaceIds = savingPlaceIds + placeId) }

    val result = withContext(Dispatchers.IO) {
        runCatching { savedPlaceRepository.save(place) }
    }
    if (result.isSuccess) {
        updateState {
            copy(
                savedPlaceIds = result.getOrThrow(),
                savingPlaceIds = savingPlaceIds - placeId
            )
        }
        action(SharedFeedAction.ShowToast(FeedMessage.PlaceSaved))
    } else {
        // On failure the saving mark is cleared, so the place can be saved again later.
        updateState { copy(savingPlaceIds = savingPlaceIds - placeId) }
        action(SharedFeedAction.ShowToast(FeedMessage.PlaceSaveFailed))
    }
}

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.onPendingTripsChanged(
        pendingTrips: List<PendingFeedTrip>
    ) {
        val pendingIds = pendingTrips.mapTo(mutableSetOf()) { it.tripId }
        // A refresh happens only when an earlier non-empty set of pending trip ids changes, so the
        // first emission and a change from none to some never trigger one.
        val shouldRefreshRemote = lastPendingIds.isNotEmpty() && pendingIds != lastPendingIds
        lastPendingIds = pendingIds
        // The unfiltered list is kept so the type and search filters can be reapplied without a
        // new emission.
        allPendingTrips = pendingTrips
        updateState {
            copy(
                pendingTrips = if (audienceScope == FeedAudienceScope.ALL) {
                    filterPendingTripsByType(allPendingTrips, selectedTripType, tripsSearchQuery)
                } else {
                    emptyList()
                },
                isPendingTripsLoading = false
            )
        }
        if (!shouldRefreshRemote) return
        lastRemoteRefreshAtMillis = 0L
        refresh(showSpinner = false)
    }

}
