package com.example.tripforfun

private fun markRequestDraftSaveFailed(uiState: TripArchitectUiState): TripArchitectUiState {
    // Ends the save; infoMessage is left unchanged.
    return uiState.copy(
        isSavingDraft = false,
        errorMessage = TripArchitectMessage.RequestDraftSaveFailed
    )
}
