/*
 * Cycles the bottom sheet size on a copy of the state.
 */
package com.example.tripforfun

internal suspend fun toggleBottomSheetSize(state: TripArchitectUiState): TripArchitectUiState {
    // FULL falls back to MIDDLE, so toggling never returns to PEEK.
    val nextState = when (state.bottomSheetState) {
        TripArchitectBottomSheetState.PEEK -> TripArchitectBottomSheetState.MIDDLE
        TripArchitectBottomSheetState.MIDDLE -> TripArchitectBottomSheetState.FULL
        TripArchitectBottomSheetState.FULL -> TripArchitectBottomSheetState.MIDDLE
    }
    return state.copy(bottomSheetState = nextState)
}
