package com.example.tripforfun

/**
 * Keeps only the digits of the typed time budget.
 */
internal suspend fun updateTimeBudgetMinutes(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        timeBudgetMinutesInput = (intent as TripArchitectIntent.UpdateTimeBudgetMinutes).value.numericIntInput()
    )
