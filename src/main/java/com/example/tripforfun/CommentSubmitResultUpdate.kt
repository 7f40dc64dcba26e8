/*
 * Applies the result of a comment submission for one trip to the comments sheet. A failure stops
 * submitting and shows a failure message. A success puts the returned comment first, takes the
 * returned social data and clears the draft.
 */
package com.example.tripforfun

class CommentSubmitResultUpdate(
    private val tripId: String,
    private val result: Result<FeedCommentMutationResult>
) {
    fun update(state: SharedFeedUiState): SharedFeedUiState {
        // Returns state unchanged if no sheet is open or it shows another object, including one
        // with a null object key.
        val sheet = state.commentsSheet?.takeIf { it.objectKey?.objectId == tripId }
            ?: return state

        if (result.isFailure) {
            return state.copy(
                commentsSheet = sheet.copy(
                    isSubmitting = false,
                    errorMessage = FeedMessage.CommentSubmitFailed
                )
            )
        }

        val mutation = result.getOrThrow()
        val comment = mutation.comment
        // With no returned comment, the list stays as is, but social data is still updated and the
        // draft is still cleared.
        val comments = if (comment == null) {
            sheet.comments
        } else {
            // Drops any copy with the same id, so returned c2 on [c1, c2] gives [c2, c1].
            listOf(comment) + sheet.comments.filterNot { it.commentId == comment.commentId }
        }

        return state.copy(
            commentsSheet = sheet.copy(
                isSubmitting = false,
                errorMessage = null,
                comments = comments,
                social = mutation.social,
                draft = ""
            )
        )
    }
}
