/*
 * Replaces the place list and selected place categories, and resets the visible place limit to 18.
 */
package com.example.tripforfun

class PlaceCategoryToggleUpdate(
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val nextCategories: Set<PublicPlaceCategory>
) {
    fun update(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        places = nextPlaces,
        selectedPlaceCategories = nextCategories,
        visiblePlaceLimit = 18
    )
}
