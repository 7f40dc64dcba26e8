/*
 * Copies the state with placeId removed from the places currently being saved.
 */
package com.example.tripforfun

internal class SavePlaceRemoveUpdate(
    private val placeId: String,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        savingToMyPlacesPlaceIds = state.savingToMyPlacesPlaceIds - placeId,
    )
}
