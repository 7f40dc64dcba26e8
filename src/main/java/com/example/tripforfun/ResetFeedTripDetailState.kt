package com.example.tripforfun

/**
 * Only pendingAction is cleared; every other field keeps its value.
 */
internal fun FeedTripDetailUiState.resetFeedTripDetailState(): FeedTripDetailUiState =
    copy(
        pendingAction = null,
    )
