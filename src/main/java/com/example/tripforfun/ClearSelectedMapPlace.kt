/*
 * Returns a copy of the state with no map place selected.
 */
package com.example.tripforfun

internal fun clearSelectedMapPlace(state: SharedFeedUiState): SharedFeedUiState =
    state.copy(selectedMapPlace = null)
