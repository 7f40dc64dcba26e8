package com.example.tripforfun

/**
 * Starts loading and clears the previous status and error messages.
 */
internal fun TripArchitectUiState.generateLocalCandidatesInternal3(): TripArchitectUiState {
    return copy(
        isGeneratingCandidates = true,
        candidateMessage = null,
        candidateError = null,
    )
}
