/*
 * Clears the place's in-progress mark and takes savedPlaceIds from the result, so a failed result
 * rethrows from getOrThrow.
 */
package com.example.tripforfun

internal class SavePlaceResultUpdate(
    private val placeId: String,
    private val result: Result<Set<String>>,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        savingToMyPlacesPlaceIds = state.savingToMyPlacesPlaceIds - placeId,
        savedPlaceIds = result.getOrThrow(),
    )
}
