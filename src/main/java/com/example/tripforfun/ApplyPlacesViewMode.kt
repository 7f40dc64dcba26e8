/*
 * Returns a copy of the state with the chosen places view mode.
 */
package com.example.tripforfun

internal fun applyPlacesViewMode(state: SharedFeedUiState, intent: SharedFeedIntent.SelectPlacesViewMode): SharedFeedUiState =
    state.copy(placesViewMode = intent.mode)
