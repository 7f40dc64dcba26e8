/*
 * Puts the trips tab back into a fresh loading state under a new filter, sort and distance anchor.
 */
package com.example.tripforfun

internal class TripFeedReset(
    private val location: FeedUserLocation?,
    private val filter: PublicPlaceDistanceFilter,
    private val sort: PublicPlaceSort,
) {
    /**
     * Trips are emptied and their limit returns to 10, while the places list and its filter and
     * sort stay untouched.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(
            isLoading = true,
            isRefreshing = false,
            trips = emptyList(),
            visibleTripLimit = 10,
            tripsErrorMessage = null,
            isResolvingPlaceLocation = false,
            placeDistanceAnchor = location,
            selectedTripDistanceFilter = filter,
            selectedTripSort = sort,
        )
}
