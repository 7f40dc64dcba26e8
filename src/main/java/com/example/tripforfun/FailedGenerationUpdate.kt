package com.example.tripforfun

/**
 * Builds a state update for generation failures: shows a generic error message.
 */
internal fun failedGenerationUpdate(): suspend (TripArchitectUiState) -> TripArchitectUiState = { latestState ->
    latestState.copy(
        isGeneratingCandidates = false,
        candidateError = TripArchitectMessage.CandidateGenerationFailed,
    )
}
