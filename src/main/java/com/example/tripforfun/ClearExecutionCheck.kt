package com.example.tripforfun

import kotlin.jvm.internal.Ref

/**
 * Marks the execution session for clearing when its candidate is not among the new candidates.
 */
internal fun clearExecutionCheck(
    shouldClearExecution: Ref.BooleanRef,
    planningResult: TripArchitectPlanningResult,
): suspend (currentState: TripArchitectUiState) -> Unit = { currentState ->
    shouldClearExecution.element = currentState.executionSession?.candidateId
        ?.let { candidateId -> planningResult.candidates.none { it.candidateId == candidateId } }
        ?: false
}
