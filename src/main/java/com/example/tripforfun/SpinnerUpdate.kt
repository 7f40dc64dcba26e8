/*
 * Marks a load in progress: blocking while there are no trips or pending trips, otherwise a
 * refresh spinner if one was requested.
 */
package com.example.tripforfun

internal class SpinnerUpdate(
    private val showSpinner: Boolean
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(current: SharedFeedUiState): SharedFeedUiState {
        val showBlockingLoad = current.trips.isEmpty() && current.pendingTrips.isEmpty()
        // Requesting the spinner also clears both stored error messages.
        return current.copy(
            isLoading = showBlockingLoad,
            isRefreshing = showSpinner && !showBlockingLoad,
            tripsErrorMessage = current.tripsErrorMessage.takeIf { !showSpinner },
            placesErrorMessage = current.placesErrorMessage.takeIf { !showSpinner }
        )
    }
}
