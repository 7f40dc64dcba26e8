/*
 * Copies the state with tripId removed from savingToBuilderTripIds, ending its in-progress mark.
 */
package com.example.tripforfun

internal class SaveToBuilderRemoveUpdate(
    private val tripId: String,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        savingToBuilderTripIds = state.savingToBuilderTripIds - tripId,
    )
}
