/*
 * Copies the state with tripId added to savingToBuilderTripIds, marking that trip as in progress.
 */
package com.example.tripforfun

internal class SaveToBuilderAddUpdate(
    private val tripId: String,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        savingToBuilderTripIds = state.savingToBuilderTripIds + tripId,
    )
}
