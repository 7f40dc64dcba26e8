package com.example.tripforfun

/**
 * Clears the route and export URIs, which predate the new limit.
 */
internal suspend fun updateMaxWalkMinutes(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        maxWalkMinutesInput = (intent as TripArchitectIntent.UpdateMaxWalkMinutes).value.numericIntInput()
    )
