package com.example.tripforfun

private fun clearDraftSaveFlags(uiState: TripArchitectUiState): TripArchitectUiState {
    // Marks a save in progress and drops messages from earlier attempts.
    return uiState.copy(
        isSavingDraft = true,
        infoMessage = null,
        errorMessage = null
    )
}
