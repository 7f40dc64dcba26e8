package com.example.tripforfun

internal class PlaceDetailSelection(
    private val detailedPlace: PublicPlaceFeedItem,
    private val renderLists: FeedRenderLists
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    /**
     * Swaps in the rendered place list and the detailed item in one state change.
     */
    override suspend fun invoke(current: SharedFeedUiState): SharedFeedUiState =
        current.copy(
            places = renderLists.places,
            selectedPlaceDetail = detailedPlace,
            // The map selection picks up the detailed data when it shows the same place.
            selectedMapPlace = if (current.selectedMapPlace?.id == detailedPlace.id) detailedPlace
                else current.selectedMapPlace
        )
}
