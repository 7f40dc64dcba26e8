/*
 * Applies a replan result to UI state. On success it saves the returned session through the
 * container's execution persistence, then stores that session and the new location. On failure it
 * only ends the progress flag and records an error.
 */
package com.example.tripforfun

import kotlin.Result

internal fun TripArchitectUiState.applyReplanFromCurrentLocationResult(
    result: Result<RouteExecutionSessionDto>,
    container: TripArchitectContainer,
    currentLocation: GeoPoint,
): TripArchitectUiState {
    // On success only the plan whose candidateId matches the session's is replaced by the
    // session's candidate, and every other plan keeps its place and value.
    return result.fold(
        onSuccess = { session ->
            container.executionPersistence.save(session)
            copy(
                isUpdatingExecution = false,
                executionSession = session,
                currentLocationPoint = currentLocation,
                candidatePlans = candidatePlans.map { plan ->
                    if (plan.candidateId == session.candidateId) session.candidate.toCandidatePlan() else plan
                },
                candidateMessage = TripArchitectMessage.ActiveDayRecalculated,
                candidateError = null,
            )
        },
        onFailure = {
            copy(
                isUpdatingExecution = false,
                candidateError = TripArchitectMessage.ReplanFromCurrentLocationFailed,
            )
        },
    )
}
