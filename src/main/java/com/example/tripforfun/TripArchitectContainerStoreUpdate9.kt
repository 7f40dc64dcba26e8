package com.example.tripforfun

/**
 * Null means no modal sheet is shown; bottom sheet state stays unchanged.
 */
private suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState =
    state.copy(modalSheet = null)
