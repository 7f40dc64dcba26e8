package com.example.tripforfun

/**
 * Only the error is set. Progress flags and other messages stay unchanged.
 */
private fun TripArchitectUiState.withCurrentLocationForReplanUnavailable(): TripArchitectUiState =
    copy(
            executionErrorMessage = TripArchitectMessage.CurrentLocationForReplanUnavailable,
        )
