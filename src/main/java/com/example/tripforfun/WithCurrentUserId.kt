/*
 * Stores the given user id as the current one and leaves the other fields unchanged.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.withCurrentUserId(userId: String): FeedTripDetailUiState =
    copy(
        currentUserId = userId,
    )
