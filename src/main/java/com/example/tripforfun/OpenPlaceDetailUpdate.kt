/*
 * State update that shows the given cached place as the selected detail, leaving other fields
 * unchanged.
 */
package com.example.tripforfun

internal class OpenPlaceDetailUpdate(
    private val cached: PublicPlaceFeedItem
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(current: SharedFeedUiState): SharedFeedUiState =
        current.copy(
            selectedPlaceDetail = cached
        )
}
