/*
 * Private state update that switches off both the blocking load and the refresh spinner.
 */
package com.example.tripforfun

private class RefreshClearUpdate : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(current: SharedFeedUiState): SharedFeedUiState =
        current.copy(
            isLoading = false,
            isRefreshing = false
        )
}
