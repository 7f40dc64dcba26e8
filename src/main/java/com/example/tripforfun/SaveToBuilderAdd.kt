/*
 * Marks a trip as being saved to the builder by adding its id.
 */
package com.example.tripforfun

internal class SaveToBuilderAdd(
    private val tripId: String
) {
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(
            savingToBuilderTripIds = state.savingToBuilderTripIds + tripId
        )
}
