/*
 * Builds a reducer that stops loading, clears both reaction flags and sets the trip-load error.
 */
package com.example.tripforfun

internal fun loadTripFailedUpdate(): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState = { state ->
    state.copy(
        isLoading = false,
        isReactingLike = false,
        isReactingSave = false,
        errorMessage = FeedMessage.TripLoadFailed
    )
}
