/*
 * Opens the sync error dialog by storing the intent's failure in a copy of the state.
 */
package com.example.tripforfun

internal fun showSyncErrorDialog(state: SharedFeedUiState, intent: SharedFeedIntent.ShowSyncError): SharedFeedUiState =
    state.copy(syncErrorDialog = intent.failure)
