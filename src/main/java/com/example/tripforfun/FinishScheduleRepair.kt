/*
 * Folds a schedule-repair result into UI state. On success, the repaired session becomes the
 * execution session and replaces the candidate plan with the same id. On failure, only an error
 * message is set.
 */
package com.example.tripforfun

import kotlin.Result

/**
 * Both outcomes clear isUpdatingExecution. On success, the session is saved before the state is
 * rebuilt.
 */
internal fun finishScheduleRepair(
    current: TripArchitectUiState,
    result: Result<RouteExecutionSessionDto>,
    container: TripArchitectContainer,
): TripArchitectUiState = result.fold(
    onSuccess = { updatedSession ->
        container.executionPersistence.save(updatedSession)
        current.copy(
            isUpdatingExecution = false,
            executionSession = updatedSession,
            candidatePlans = current.candidatePlans.map { plan ->
                if (plan.candidateId == updatedSession.candidateId) {
                    // Only plans whose candidateId matches are rebuilt, so the list keeps its
                    // order and length, and it is unchanged if none match.
                    updatedSession.candidate.toCandidatePlan()
                } else {
                    plan
                }
            },
            candidateMessage = TripArchitectMessage.ScheduleRepairApplied,
            candidateError = null,
        )
    },
    onFailure = {
        current.copy(
            isUpdatingExecution = false,
            candidateError = TripArchitectMessage.ScheduleRepairFailed,
        )
    },
)
