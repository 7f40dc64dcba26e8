package com.example.tripforfun

/**
 * Starting a load clears the previous error; the loaded data stays.
 */
internal fun FeedTripDetailUiState.loadTrip2(): FeedTripDetailUiState =
    copy(
        isLoading = true,
        errorMessage = null,
    )
