/*
 * Marks a draft save as in progress and clears the session message and error.
 */
package com.example.tripforfun

internal fun clearDraftSaveFlags(uiState: TripArchitectUiState): TripArchitectUiState {
    return uiState.copy(
        isSavingDraft = true,
        sessionMessage = null,
        sessionError = null
    )
}
