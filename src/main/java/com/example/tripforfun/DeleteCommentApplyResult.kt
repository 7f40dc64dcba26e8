/*
 * Applies the outcome of a comment delete to the feed state, but only when the open comments sheet
 * belongs to tripId. On success it drops the comment with cleanCommentId and takes the new social
 * data. On failure it keeps the comments and sets CommentDeleteFailed. Both paths remove the id
 * from deletingCommentIds, so the deleting mark clears either way.
 */
package com.example.tripforfun

/** Paso 2 — aplica el resultado del borrado: baja del array, actualiza social, o marca [FeedMessage.CommentDeleteFailed]. */
internal class DeleteCommentApplyResult(
    private val tripId: String,
    private val result: Result<FeedCommentMutationResult>,
    private val cleanCommentId: String,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // If the sheet was closed or switched to another trip before the result arrived, the state
        // is returned untouched.
        if (state.commentsSheet?.objectKey?.objectId != tripId) {
            return state
        }
        val prev = state.commentsSheet ?: return state

        return result.fold(
            onSuccess = { mutation ->
                state.copy(
                    commentsSheet = prev.copy(
                        comments = prev.comments.filter { it.commentId != cleanCommentId },
                        social = mutation.social,
                        deletingCommentIds = prev.deletingCommentIds - cleanCommentId,
                        errorMessage = null,
                    ),
                )
            },
            onFailure = {
                state.copy(
                    commentsSheet = prev.copy(
                        deletingCommentIds = prev.deletingCommentIds - cleanCommentId,
                        errorMessage = FeedMessage.CommentDeleteFailed,
                    ),
                )
            },
        )
    }
}
