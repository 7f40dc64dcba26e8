/*
 * Marks a replan as running and clears the earlier candidate error, but keeps candidateMessage.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.withReplanFromCurrentLocationInProgress(
): TripArchitectUiState {
    return copy(
        isUpdatingExecution = true,
        candidateError = null,
    )
}
