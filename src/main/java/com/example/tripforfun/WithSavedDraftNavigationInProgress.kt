package com.example.tripforfun

/** Marks the start of a saved draft navigation and clears any pending messages. */
internal fun withSavedDraftNavigationInProgress(): (TripArchitectUiState) -> TripArchitectUiState = { updateState -> updateState.copy(
    isUpdatingExecution = true,
    sessionMessage = null,
    sessionError = null,
    candidateMessage = null,
    candidateError = null,
) }
