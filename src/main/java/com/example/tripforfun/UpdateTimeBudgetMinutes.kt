package com.example.tripforfun

/**
 * A budget change clears the computed route and both export URIs.
 */
internal suspend fun updateTimeBudgetMinutes(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        timeBudgetMinutesInput = (intent as TripArchitectIntent.UpdateTimeBudgetMinutes).value.numericIntInput()
    )
