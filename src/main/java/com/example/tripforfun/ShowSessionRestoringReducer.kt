/*
 * Marks a UI state as restoring a session and clears the session error and message, keeping all
 * other fields.
 */
package com.example.tripforfun

class ShowSessionRestoringReducer {
    operator fun invoke(updateState: TripArchitectUiState): TripArchitectUiState =
        updateState.copy(
            isRestoringSession = true,
            sessionError = null,
            sessionMessage = null,
        )
}
