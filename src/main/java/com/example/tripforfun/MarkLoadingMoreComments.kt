/*
 * Flags an open comments sheet as loading more; a missing sheet stays null.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.markLoadingMoreComments(): FeedTripDetailUiState =
    copy(
        commentsSheet = commentsSheet?.copy(
            isLoadingMore = true,
        ),
    )
