/*
 * Swaps in the precomputed nextPlaces for the chosen sort and resets the visible limit to 18,
 * restarting paging.
 */
package com.example.tripforfun

internal class SelectPlaceSortUpdate(
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val sort: PublicPlaceSort,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        places = nextPlaces,
        visiblePlaceLimit = 18,
        selectedPlaceSort = sort,
    )
}
