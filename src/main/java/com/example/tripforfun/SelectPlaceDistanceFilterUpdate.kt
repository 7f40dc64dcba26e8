/*
 * Swaps in the precomputed nextPlaces for the new distance filter and resets the visible limit to
 * 18, restarting paging.
 */
package com.example.tripforfun

internal class SelectPlaceDistanceFilterUpdate(
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val filter: PublicPlaceDistanceFilter,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        places = nextPlaces,
        visiblePlaceLimit = 18,
        selectedDistanceFilter = filter,
    )
}
