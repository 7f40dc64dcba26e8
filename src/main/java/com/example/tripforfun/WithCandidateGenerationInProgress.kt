/*
 * Marks candidate generation as running and clears any earlier candidate message or error.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.withCandidateGenerationInProgress(): TripArchitectUiState {
    return copy(
        isGeneratingCandidates = true,
        candidateMessage = null,
        candidateError = null,
    )
}
