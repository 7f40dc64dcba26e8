package com.example.tripforfun

/**
 * Clears the map place selection; with none selected, state is unchanged.
 */
internal fun SharedFeedContainerStoreUpdate7(state: SharedFeedUiState): SharedFeedUiState =
    state.copy(selectedMapPlace = null)
