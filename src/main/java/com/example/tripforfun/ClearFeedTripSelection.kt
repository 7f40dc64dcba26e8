/*
 * Closes the liked-users sheet; every other field keeps its value.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.clearFeedTripSelection(): FeedTripDetailUiState =
    copy(
        likeUsersSheet = null,
    )
