package com.example.tripforfun

/**
 * Clears only the in-flight flag; the trip's social data and error message are kept.
 */
internal fun FeedTripDetailContainer.resetFeedTripDetailState(
    state: FeedTripDetailUiState
): FeedTripDetailUiState = state.copy(
    isReactingVerifiedVisit = false
)
