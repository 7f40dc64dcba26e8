package com.example.tripforfun

/**
 * Only the pending message is cleared; every other field keeps its value.
 */
internal fun FeedTripDetailUiState.resetFeedTripDetailState(): FeedTripDetailUiState =
    copy(
        errorMessage = null,
    )

/**
 * Clears only the in-flight flag; the trip's social data and error message are kept.
 */
internal fun FeedTripDetailContainer.resetFeedTripDetailState(
    state: FeedTripDetailUiState
): FeedTripDetailUiState = state.copy(
    isReactingVerifiedVisit = false
)
