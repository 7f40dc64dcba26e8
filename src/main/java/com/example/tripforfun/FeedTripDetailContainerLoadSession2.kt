package com.example.tripforfun

/**
 * Sets only the session user id.
 */
internal fun FeedTripDetailUiState.loadSession2(userId: String): FeedTripDetailUiState =
    copy(
        currentUserId = userId,
    )
