package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private var allPlaces: List<PublicPlaceFeedItem> = emptyList()

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openPlaceDetail(
        placeId: String
    ) {
        // Fast path: show cached data immediately if available
        val cached = allPlaces.find { it.id == placeId }
        // Cached detail is marked Ready now and replaced once the remote fetch succeeds.
        if (cached != null) {
            updateState {
                copy(
                    selectedPlaceDetail = cached,
                    detailStatus = FeedLoadStatus.Ready,
                    detailErrorMessage = null
                )
            }
        }

        // Always fetch remote to ensure fresh data
        val fetchResult = withContext(Dispatchers.IO) {
            feedRepository.getRemotePlaceDetail(placeId)
        }

        fetchResult.onSuccess { feedPlace ->
            val detailedPlace = withContext(Dispatchers.Default) {
                buildDetailedPlace(feedPlace, this@SharedFeedContainer)
            }
            // Drop any entry with the same id before adding, so each id appears once; then sort
            // newest updatedAt first, so a refreshed place moves to the top.
            allPlaces = (allPlaces.filterNot { it.id == detailedPlace.id } + detailedPlace)
                .sortedByDescending { it.updatedAt }
            // Render lists are derived after allPlaces changes so the fetched place shows in them;
            // a null snapshot falls back to a default state.
            val currentState = snapshot() ?: SharedFeedUiState()
            val filteredLists = deriveRenderLists(currentState)
            updateState {
                copy(
                    filteredFeedPlaces = filteredLists.filteredFeedPlaces,
                    filteredMapPlaces = filteredLists.filteredMapPlaces,
                    selectedPlaceDetail = detailedPlace,
                    selectedMapFocusPlace = detailedPlace,
                    detailStatus = FeedLoadStatus.Ready,
                    detailErrorMessage = null,
                    activeMapPlaceId = detailedPlace.id
                )
            }
        }.onFailure { error ->
            reportFeedFailure(
                FeedDiagnosticsSurface.PlaceDetail,
                error,
                mapOf("placeId" to placeId)
            )
            // Only show a toast if we don't have cached data to display
            if (cached == null) {
                // On failure, a place already shown from cache stays visible with no toast;
                // detailStatus is left as it was.
                action(
                    SharedFeedAction.ShowToast(
                        FeedMessage.PlaceOpenFailed
                    )
                )
            }
        }
    }

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.retryPendingTrip(
        tripId: String){
        withContext(Dispatchers.IO) {
            feedRepository.retryTrip(tripId)
        }
        // Runs only after retryTrip returns.
        refresh(
            showSpinner = false
        )
    }

}
