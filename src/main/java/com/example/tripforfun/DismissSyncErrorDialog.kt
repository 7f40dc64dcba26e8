/*
 * Hides the sync error dialog by setting it to null in a copy of the state.
 */
package com.example.tripforfun

internal fun dismissSyncErrorDialog(state: SharedFeedUiState): SharedFeedUiState =
    state.copy(syncErrorDialog = null)
