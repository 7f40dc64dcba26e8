/*
 * Drops a place id from the builder-saving ids, undoing SavePlaceToBuilderAdd.
 */
package com.example.tripforfun

internal class SavePlaceToBuilderRemove(
    private val placeId: String
) {
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(savingToBuilderPlaceIds = state.savingToBuilderPlaceIds - placeId)
}
