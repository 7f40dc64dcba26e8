/*
 * Returns a copy of the state holding the given places list and search query, with the visible
 * place limit reset to 18.
 */
package com.example.tripforfun

internal class UpdatePlacesSearchQueryUpdate(
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val query: String,
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        return state.copy(
            places = nextPlaces,
            visiblePlaceLimit = 18,
            placesSearchQuery = query
        )
    }
}
