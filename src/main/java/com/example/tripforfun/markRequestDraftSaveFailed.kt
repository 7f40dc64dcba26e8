package com.example.tripforfun

internal fun markRequestDraftSaveFailed(uiState: TripArchitectUiState): TripArchitectUiState {
    // Ends the save; sessionMessage is left unchanged.
    return uiState.copy(
        isSavingDraft = false,
        sessionError = TripArchitectMessage.RequestDraftSaveFailed
    )
}
