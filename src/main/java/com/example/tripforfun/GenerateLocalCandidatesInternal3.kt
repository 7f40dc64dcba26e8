package com.example.tripforfun

/**
 * Starts loading and clears the previous status and error messages.
 */
internal fun TripArchitectUiState.generateLocalCandidatesInternal3(): TripArchitectUiState {
    return copy(
        isLoading = true,
        statusMessage = null,
        errorMessage = null,
    )
}
