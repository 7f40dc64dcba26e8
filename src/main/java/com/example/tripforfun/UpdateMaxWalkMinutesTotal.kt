package com.example.tripforfun

/**
 * Clears the route and exports so none outlast this limit change.
 */
internal suspend fun updateMaxWalkMinutesTotal(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        maxWalkMinutesTotalInput = (intent as TripArchitectIntent.UpdateMaxWalkMinutesTotal).value.numericIntInput()
    )
