/*
 * Swaps in the precomputed nextTrips for the new distance filter and resets the visible limit to
 * 10, restarting paging.
 */
package com.example.tripforfun

internal class SelectTripDistanceFilterUpdate(
    private val nextTrips: List<RemoteTripSummary>,
    private val filter: PublicPlaceDistanceFilter,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        trips = nextTrips,
        visibleTripLimit = 10,
        selectedTripDistanceFilter = filter,
    )
}
