/*
 * Clears any open update sheet while leaving every other state field unchanged.
 */
package com.example.tripforfun

internal class ResetStateUpdate {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(
            updateSheet = null
        )
}
