/*
 * Marks a place as being saved to the builder by adding its id.
 */
package com.example.tripforfun

internal class SavePlaceToBuilderAdd(
    private val placeId: String
) {
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(
            savingToBuilderPlaceIds = state.savingToBuilderPlaceIds + placeId
        )
}
