/*
 * Marks draft deletion as running and clears session and candidate messages and errors left by any
 * earlier action.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.withDraftDeletionInProgress(): TripArchitectUiState {
    return copy(
        isDeletingDraft = true,
        sessionMessage = null,
        sessionError = null,
        candidateMessage = null,
        candidateError = null,
    )
}
