package com.example.tripforfun

/**
 * Requires an OpenModalSheet intent; the new sheet replaces any sheet already open.
 */
private suspend fun invoke(intent: TripArchitectIntent, state: TripArchitectUiState): TripArchitectUiState =
    state.copy(modalSheet = (intent as TripArchitectIntent.OpenModalSheet).sheet)
