package com.example.tripforfun

/**
 * Keeps only the digits of the typed walk limit.
 */
internal suspend fun updateMaxWalkMinutes(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        maxWalkMinutesInput = (intent as TripArchitectIntent.UpdateMaxWalkMinutes).value.numericIntInput()
    )
