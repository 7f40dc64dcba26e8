package com.example.tripforfun

private class SelectPlaceSortUpdate(
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val sort: PublicPlaceSort,
) {
    /**
     * The caller sorts the list; paging resets to the first 18.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        filteredPlaces = nextPlaces,
        visiblePlaceCount = 18,
        selectedPlaceSort = sort,
    )
}
