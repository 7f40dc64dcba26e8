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
        candidatePlans = partialResult.candidates,
        selectedCandidateId = partialResult.selectedCandidateId,
        isGeneratingCandidates = true,
        candidateMessage = TripArchitectMessage.FastCandidatesStillCalculatingWithCount(partialResult.candidates.size),
        candidateError = null,
    )
}
