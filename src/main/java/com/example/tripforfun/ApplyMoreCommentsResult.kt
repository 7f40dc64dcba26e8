/*
 * Folds the outcome of a load-more-comments request into the detail state, but only when the open
 * comments sheet belongs to the same trip.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.applyMoreCommentsResult(
    tripId: String,
    result: Result<FeedCommentsPage>,
): FeedTripDetailUiState {
    val current = commentsSheet ?: return this
    // A late response for a sheet that is closed or now shows another trip is dropped, and the
    // state is returned unchanged.
    if (current.objectKey?.objectId != tripId) return this
    return if (result.isSuccess) {
        val page = result.getOrThrow()
        // Appends the page's comments not already loaded (an overlapping page repeats some) and
        // copies its social counts into remoteTrip too.
        copy(
            remoteTrip = remoteTrip?.withFeedSocial(page.social),
            commentsSheet = current.copy(
                comments = (current.comments + page.comments).distinctBy { it.commentId },
                nextCursor = page.nextCursor,
                social = page.social,
                isLoadingMore = false,
                errorMessage = null,
            ),
        )
    } else {
        // On failure the loaded comments and cursor are kept, so a retry asks for the same page
        // again.
        copy(
            commentsSheet = current.copy(
                isLoadingMore = false,
                errorMessage = FeedMessage.CommentsLoadFailed,
            ),
        )
    }
}
