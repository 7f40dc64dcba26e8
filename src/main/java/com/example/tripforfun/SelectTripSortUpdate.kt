package com.example.tripforfun

private class SelectTripSortUpdate(
    private val sort: PublicPlaceSort,
) {
    /**
     * Unlike the distance filter, sorting empties trips, clears the cursor and marks loading.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        trips = emptyList(),
        visibleTripCount = 10,
        isTripsLoading = true,
        isLoadingMoreTrips = false,
        tripsNextCursor = null,
        selectedTripSort = sort,
        tripsErrorMessage = null,
    )
}
