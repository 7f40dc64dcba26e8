/*
 * Stops loading, liking and deleting and shows the trip-load-failed message; other fields are
 * kept.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.tripLoadFailed(): FeedTripDetailUiState =
    copy(
        isLoading = false,
        isReactingLike = false,
        isDeleting = false,
        errorMessage = FeedMessage.TripLoadFailed,
    )
