/*
 * Stores the filtered place list and the collections-only flag, and resets the visible place limit
 * to 18.
 */
package com.example.tripforfun

class PlacesOnlyWithCollectionsUpdate(
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val enabled: Boolean
) {
    fun update(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        places = nextPlaces,
        placesOnlyWithCollections = enabled,
        visiblePlaceLimit = 18
    )
}
