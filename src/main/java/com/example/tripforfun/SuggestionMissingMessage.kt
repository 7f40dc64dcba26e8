package com.example.tripforfun

/**
 * Drops any earlier message while showing the caller's message as the error.
 */
internal fun TripArchitectUiState.withSuggestionMissingMessage(missingMessage: TripArchitectMessage): TripArchitectUiState =
    copy(
        sessionMessage = null,
        sessionError = missingMessage,
    )
