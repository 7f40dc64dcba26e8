/*
 * Clears the trip deleting flag; other state fields stay unchanged.
 */
package com.example.tripforfun

internal fun deleteTripReset(uiState: FeedTripDetailUiState): FeedTripDetailUiState {
    return uiState.copy(
        isDeleting = false
    )
}
