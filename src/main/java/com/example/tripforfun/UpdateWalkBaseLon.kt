package com.example.tripforfun

/**
 * Marks the walk base as manual, so the typed coordinates are used instead of the current location.
 */
internal suspend fun updateWalkBaseLon(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        useCurrentLocationAsWalkBase = false,
        walkBaseLonInput = (intent as TripArchitectIntent.UpdateWalkBaseLon).value.numericCoordinateInput()
    )
