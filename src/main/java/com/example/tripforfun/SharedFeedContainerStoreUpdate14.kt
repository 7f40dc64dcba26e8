package com.example.tripforfun

/**
 * Clears the sync error; with none held, state is unchanged.
 */
internal fun SharedFeedContainerStoreUpdate14(state: SharedFeedUiState): SharedFeedUiState =
    state.copy(syncErrorDialog = null)
