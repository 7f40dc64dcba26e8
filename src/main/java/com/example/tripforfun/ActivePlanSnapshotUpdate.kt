/*
 * Copies an active-plan snapshot into the map state; a null snapshot clears both titles and
 * empties the route.
 */
package com.example.tripforfun

internal fun TripLiveMapUiState.withActivePlanSnapshot(
    snapshot: ActiveRouteExecutionMapSnapshot?,
): TripLiveMapUiState {
    return copy(
        activePlanTitle = snapshot?.title,
        activePlanStageTitle = snapshot?.activeStageTitle,
        plannedRoutePoints = snapshot?.plannedRoutePoints.orEmpty(),
    )
}
