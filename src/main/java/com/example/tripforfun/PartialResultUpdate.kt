package com.example.tripforfun

/**
 * Builds a state update that shows partial candidates while the full
 * generation result is still being calculated.
 */
private fun partialResultUpdate(
    partialResult: TripArchitectPlanningResult,
): suspend (TripArchitectUiState) -> TripArchitectUiState = { latestState ->
    latestState.copy(
        requestFingerprint = partialResult.requestFingerprint,
        candidates = partialResult.candidates,
        selectedCandidateId = partialResult.selectedCandidateId,
        isCalculatingFullCandidates = true,
        resultMessage = TripArchitectMessage.FastCandidatesStillCalculatingWithCount(partialResult.candidates.size),
        errorMessage = null,
    )
}
