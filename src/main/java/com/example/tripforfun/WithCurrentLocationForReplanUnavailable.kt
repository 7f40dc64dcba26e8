/*
 * Marks replanning as blocked by an unavailable current location; only candidateError changes.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.withCurrentLocationForReplanUnavailable(): TripArchitectUiState =
    copy(
            candidateError = TripArchitectMessage.CurrentLocationForReplanUnavailable,
        )
