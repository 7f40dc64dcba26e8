/*
 * Copies the bottom sheet position from a SelectBottomSheetState intent into the state.
 */
package com.example.tripforfun

internal suspend fun selectBottomSheetState(intent: TripArchitectIntent, state: TripArchitectUiState): TripArchitectUiState =
    state.copy(bottomSheetState = (intent as TripArchitectIntent.SelectBottomSheetState).state)
