/*
 * Returns the final state transform for a finished run, copying fingerprint, candidates and
 * selection from planningResult and turning the generating flag off. shouldClearExecution is read
 * only when the transform runs, so it must already hold its final value.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

/**
 * Builds the post-generation state update using data from planningResult.
 */
internal fun updateAfterGeneration(
    planningResult: TripArchitectPlanningResult,
    shouldClearExecution: Ref.BooleanRef,
    openPlanTabAfterSuccess: Boolean,
): suspend (TripArchitectUiState) -> TripArchitectUiState = { latestState ->
    val nextExecutionSession = if (shouldClearExecution.element) {
        // Drops the session when the flag says its candidate is absent from the new results.
        null
    } else {
        latestState.executionSession
    }
    latestState.copy(
        requestFingerprint = planningResult.requestFingerprint,
        candidatePlans = planningResult.candidates,
        selectedCandidateId = planningResult.selectedCandidateId,
        isGeneratingCandidates = false,
        executionSession = nextExecutionSession,
        workspaceTab = if (openPlanTabAfterSuccess && planningResult.candidates.isNotEmpty()) {
            TripArchitectWorkspaceTab.PLAN
        } else {
            latestState.workspaceTab
        },
        candidateMessage = when {
            // An empty list wins over source, so zero candidates always shows NoVariantGenerated;
            // sources other than SERVER or CACHE get the local message.
            planningResult.candidates.isEmpty() -> TripArchitectMessage.NoVariantGenerated
            planningResult.source == PlanDraftResultSource.SERVER -> TripArchitectMessage.ServerCandidatesGenerated(
                planningResult.candidates.size,
            )
            planningResult.source == PlanDraftResultSource.CACHE -> TripArchitectMessage.CachedServerCandidatesRestored(
                planningResult.candidates.size,
            )
            else -> TripArchitectMessage.LocalCandidatesGenerated(planningResult.candidates.size)
        },
        candidateError = null,
    )
}
