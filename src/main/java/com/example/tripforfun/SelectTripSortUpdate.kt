package com.example.tripforfun

internal class SelectTripSortUpdate(
    private val sort: PublicPlaceSort,
    private val nextTrips: List<RemoteTripSummary>? = null,
) {

    /**
     * Unlike the distance filter, a server-side sort empties trips and marks loading; a locally
     * sorted list replaces the trip list and resets the loaded limit to 10.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        if (nextTrips == null) {
            state.copy(
                trips = emptyList(),
                visibleTripLimit = 10,
                isLoading = true,
                selectedTripSort = sort,
                tripsErrorMessage = null,
            )
        } else {
            state.copy(
                trips = nextTrips,
                visibleTripLimit = 10,
                selectedTripSort = sort
            )
        }
}
