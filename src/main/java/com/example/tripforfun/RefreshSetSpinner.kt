/*
 * Starts a refresh: isLoading only when all three lists are empty, showSpinner sets isRefreshing,
 * and the error is cleared.
 */
package com.example.tripforfun

internal fun refreshSetSpinner(
    state: FriendsUiState,
    showSpinner: Boolean,
): FriendsUiState =
    state.copy(
        isLoading = state.friends.isEmpty() && state.incomingRequests.isEmpty() && state.outgoingRequests.isEmpty(),
        isRefreshing = showSpinner,
        errorMessage = null,
    )
