/*
 * Returns a new state whose savingToMyPlacesPlaceIds also contains placeId.
 */
package com.example.tripforfun

internal fun addSavingToMyPlacesPlaceId(
    state: SharedFeedUiState,
    placeId: String,
): SharedFeedUiState =
    state.copy(savingToMyPlacesPlaceIds = state.savingToMyPlacesPlaceIds + placeId)
