package com.example.tripforfun

import kotlin.Result

/**
 * Both outcomes clear isRepairingSchedule. On success, the session is saved before the state is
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
            isRepairingSchedule = false,
            executionSession = updatedSession,
            candidatePlans = current.candidatePlans.map { plan ->
                if (plan.candidateId == updatedSession.candidateId) {
                    // Only the plan whose id matches the session's candidate is replaced; list
                    // order is kept.
                    updatedSession.candidate.toCandidatePlan()
                } else {
                    plan
                }
            },
            scheduleRepairMessage = TripArchitectMessage.ScheduleRepairApplied,
            scheduleRepairErrorMessage = null,
        )
    },
    onFailure = {
        current.copy(
            isRepairingSchedule = false,
            scheduleRepairErrorMessage = TripArchitectMessage.ScheduleRepairFailed,
        )
    },
)
