/*
 * Flags trip deletion in progress and clears any previous error.
 */
package com.example.tripforfun

internal fun deleteTripMarkDeleting(uiState: FeedTripDetailUiState): FeedTripDetailUiState {
    return uiState.copy(
        isDeleting = true,
        errorMessage = null
    )
}
