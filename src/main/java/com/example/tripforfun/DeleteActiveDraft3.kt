package com.example.tripforfun

/**
 * Flags a draft action as running and clears every status and error message.
 */
internal fun TripArchitectUiState.deleteActiveDraft3(): TripArchitectUiState {
    return copy(
        isDraftActionInProgress = true,
        draftStatusMessage = null,
        draftErrorMessage = null,
        statusMessage = null,
        errorMessage = null,
    )
}
