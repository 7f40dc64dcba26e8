package com.example.tripforfun

/** Marks the start of a saved draft navigation and clears any pending messages. */
internal fun navigateSavedDraft2(): (TripArchitectUiState) -> TripArchitectUiState = { updateState -> updateState.copy(
    isStartingSavedDraft = true,
    isLoadingOverlayVisible = true,
    message = null,
    error = null,
    toastMessage = null,
    toastError = null,
) }
