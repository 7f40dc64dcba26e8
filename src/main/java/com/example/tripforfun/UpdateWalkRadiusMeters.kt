package com.example.tripforfun

/**
 * Keeps only the digits of the typed radius; the cast throws for other intent types.
 */
internal suspend fun updateWalkRadiusMeters(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        walkRadiusMetersInput = (intent as TripArchitectIntent.UpdateWalkRadiusMeters).value.numericIntInput()
    )
