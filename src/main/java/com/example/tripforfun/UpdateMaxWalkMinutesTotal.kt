package com.example.tripforfun

/**
 * Keeps only the digits of the typed total walk limit.
 */
internal suspend fun updateMaxWalkMinutesTotal(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        maxWalkMinutesTotalInput = (intent as TripArchitectIntent.UpdateMaxWalkMinutesTotal).value.numericIntInput()
    )
