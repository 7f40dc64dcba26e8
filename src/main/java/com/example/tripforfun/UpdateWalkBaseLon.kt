package com.example.tripforfun

/**
 * Marks the walk base as manual and drops the route and exports built before.
 */
internal suspend fun updateWalkBaseLon(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        routeResult = null,
        gpxUri = null,
        gpdxUri = null,
        walkBaseManual = true,
        walkBaseLon = numericCoordinateInput((intent as TripArchitectIntent.UpdateWalkBaseLon).value)
    )
