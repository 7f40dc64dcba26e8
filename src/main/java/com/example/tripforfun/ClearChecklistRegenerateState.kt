/*
 * Returns a copy of the UI state with the checklist regenerate request, progress, result and error
 * cleared.
 */
package com.example.tripforfun

private suspend fun clearChecklistRegenerateState(state: TripArchitectUiState): TripArchitectUiState =
    state.copy(
        checklistRegenerateRequest = null,
        checklistRegenerateProgress = null,
        checklistRegenerateResult = null,
        checklistRegenerateError = null,
    )
