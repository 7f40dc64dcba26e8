/*
 * Returns a copy of the state with the chosen trips view mode.
 */
package com.example.tripforfun

internal fun applyTripsViewMode(state: SharedFeedUiState, intent: SharedFeedIntent.SelectTripsViewMode): SharedFeedUiState =
    state.copy(tripsViewMode = intent.mode)
