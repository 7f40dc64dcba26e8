package com.example.tripforfun

private fun TripLiveMapUiState.withActivePlanSnapshot(
    snapshot: ActiveRouteExecutionMapSnapshot?,
): TripLiveMapUiState {
    // A null snapshot clears the title and stage and empties the route.
    return copy(
        title = snapshot?.title,
        activeStageTitle = snapshot?.activeStageTitle,
        plannedRoutePoints = snapshot?.plannedRoutePoints.orEmpty(),
    )
}
