package com.example.tripforfun

/**
 * Builds a state update for generation failures: shows a generic error message.
 */
private fun failedGenerationUpdate(): suspend (TripArchitectUiState) -> TripArchitectUiState = { latestState ->
    latestState.copy(
        isCalculatingFullCandidates = false,
        errorMessage = TripArchitectMessage.CandidateGenerationFailed,
    )
}
