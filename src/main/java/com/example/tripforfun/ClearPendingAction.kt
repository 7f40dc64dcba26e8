/*
 * Returns a copy of the state with no pending action left.
 */
package com.example.tripforfun

internal fun clearPendingAction(state: SharedFeedUiState): SharedFeedUiState =
    state.copy(pendingAction = null)
