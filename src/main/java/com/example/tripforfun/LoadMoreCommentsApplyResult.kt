package com.example.tripforfun

/** Paso 2 — anexa la página y actualiza el cursor, o marca [FeedMessage.CommentsLoadFailed] preservando lo ya cargado. */
internal class LoadMoreCommentsApplyResult(
    private val tripId: String,
    private val result: Result<FeedCommentsPage>,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // Drops a page that arrives after the sheet closed or switched to another trip.
        if (state.commentsSheet?.objectKey?.objectId != tripId) {
            return state
        }
        val prev = state.commentsSheet ?: return state

        // Success appends after what is loaded, e.g. 20 + 10 gives 30, skipping comments already
        // loaded (an overlapping page repeats some); failure keeps comments and cursor.
        return result.fold(
            onSuccess = { page ->
                state.copy(
                    commentsSheet = prev.copy(
                        comments = (prev.comments + page.comments).distinctBy { it.commentId },
                        nextCursor = page.nextCursor,
                        social = page.social,
                        isLoadingMore = false,
                        errorMessage = null,
                    ),
                )
            },
            onFailure = {
                state.copy(
                    commentsSheet = prev.copy(
                        isLoadingMore = false,
                        errorMessage = FeedMessage.CommentsLoadFailed,
                    ),
                )
            },
        )
    }
}
