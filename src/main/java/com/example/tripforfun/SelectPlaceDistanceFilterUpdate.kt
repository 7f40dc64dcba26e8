package com.example.tripforfun

private class SelectPlaceDistanceFilterUpdate(
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val filter: PublicPlaceDistanceFilter,
) {
    /**
     * The caller filters the list; paging resets to the first 18.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        filteredPlaces = nextPlaces,
        visiblePlaceCount = 18,
        placeDistanceFilter = filter,
    )
}
