package com.example.tripforfun

/**
 * A radius change drops the route; the cast throws for other intent types.
 */
internal suspend fun updateWalkRadiusMeters(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        walkRadiusMetersInput = (intent as TripArchitectIntent.UpdateWalkRadiusMeters).value.numericIntInput()
    )
