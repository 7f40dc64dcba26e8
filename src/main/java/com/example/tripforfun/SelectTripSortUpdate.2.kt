package com.example.tripforfun

internal class SelectTripSortUpdate(
    private val nextTrips: List<RemoteTripSummary>,
    private val sort: PublicPlaceSort
) {
    /**
     * Replaces the trip list and resets the loaded limit to 10.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(
            trips = nextTrips,
            tripsLoadedLimit = 10,
            tripSort = sort
        )
}
