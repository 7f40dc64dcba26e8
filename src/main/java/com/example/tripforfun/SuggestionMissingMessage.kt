package com.example.tripforfun

/**
 * Drops any pending confirmation while showing the caller's message.
 */
internal fun TripArchitectUiState.withSuggestionMissingMessage(missingMessage: TripArchitectMessage): TripArchitectUiState =
    copy(
        pendingConfirmation = null,
        message = missingMessage,
    )
