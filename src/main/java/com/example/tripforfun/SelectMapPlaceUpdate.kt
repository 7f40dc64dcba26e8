/*
 * Sets the selected map place from a place id, looking it up in the container's full place list.
 */
package com.example.tripforfun

internal class SelectMapPlaceUpdate(
    private val intent: SharedFeedIntent,
    private val container: SharedFeedContainer
) {
    /**
     * The intent must be SelectMapPlace or the cast throws; a null id or an unmatched id clears
     * the selection.
     */
    fun update(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        selectedMapPlace = (intent as SharedFeedIntent.SelectMapPlace).placeId?.let { placeId ->
            container.allPlaces.firstOrNull { it.id == placeId }
        }
    )
}
