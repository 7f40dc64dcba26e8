/*
 * Applies a finished remote load: the lists come from renderLists, loading ends, and the saved
 * place ids are replaced.
 */
package com.example.tripforfun

internal class RemoteFeedState(
    private val renderLists: FeedRenderLists,
    private val requestedTrips: List<RemoteTripSummary>,
    private val placesResult: Result<*>,
    private val savedPlaceIds: Set<String>,
) {
    /**
     * An empty requestedTrips keeps the old trips error. A failed placesResult keeps any existing
     * places error, or sets PlacesLoadFailed if there is none.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        trips = renderLists.trips,
        places = renderLists.places,
        tripsErrorMessage = if (requestedTrips.isEmpty()) state.tripsErrorMessage else null,
        placesErrorMessage = if (placesResult.isSuccess) null else state.placesErrorMessage
            ?: FeedMessage.PlacesLoadFailed,
        isLoading = false,
        savedPlaceIds = savedPlaceIds,
    )
}
