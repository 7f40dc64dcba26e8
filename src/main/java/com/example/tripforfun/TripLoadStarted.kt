/*
 * Enters loading and clears any earlier error before a trip fetch.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.tripLoadStarted(): FeedTripDetailUiState =
    copy(
        isLoading = true,
        errorMessage = null,
    )
