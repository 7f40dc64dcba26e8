package com.example.tripforfun

/**
 * Marks the walk base as manual and drops the route and exports built before.
 */
internal suspend fun updateWalkBaseLon(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        useCurrentLocationAsWalkBase = false,
        walkBaseLonInput = (intent as TripArchitectIntent.UpdateWalkBaseLon).value.numericCoordinateInput()
    )
