package com.example.tripforfun

/**
 * State update applied after a stop zone was moved to another stage:
 * on success the updated plans are stored and the target day is announced, otherwise a failure is shown.
 */
internal fun applyStopZoneMoveResult(result: Result<List<CandidatePlan>>, resolvedCandidateId: String, toStageIndex: Int): (TripArchitectUiState) -> TripArchitectUiState = { updateState -> result.fold(onSuccess = { updatedPlans ->
    updateState.copy(
        candidatePlans = updatedPlans,
        selectedCandidateId = resolvedCandidateId,
        candidateMessage = TripArchitectMessage.StopMovedToDay(toStageIndex + 1),
        candidateError = null,
    )
}, onFailure = {
    updateState.copy(candidateError = TripArchitectMessage.MoveStopFailed)
}) }
