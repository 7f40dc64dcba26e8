/*
 * Applies a comment submission result to state, and ignores it when the sheet is closed or shows
 * another trip. On success, the returned social counts update both the trip and the sheet, and the
 * draft is cleared. On failure, the draft is kept and an error is shown.
 */
package com.example.tripforfun

internal fun submitCommentResult(
    tripId: String,
    result: Result<FeedCommentMutationResult>,
): suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = update@{
    val current = commentsSheet
    val objectMatches = current?.objectKey?.objectId == tripId
    // The sheet may have been closed or switched to another trip meanwhile.
    if (current == null || !objectMatches) return@update this

    val mutation = result.getOrNull()
    copy(
        remoteTrip = if (mutation != null) {
            remoteTrip?.withFeedSocial(mutation.social)
        } else {
            remoteTrip
        },
        commentsSheet = if (mutation != null) {
            // The returned comment goes first and replaces any entry with the same id; for
            // example, [a, b] with a returned b gives [b, a].
            val updatedComments = mutation.comment?.let { comment ->
                listOf(comment) + current.comments.filterNot {
                    it.commentId == comment.commentId
                }
            } ?: current.comments
            current.copy(
                comments = updatedComments,
                social = mutation.social,
                draft = "",
                isSubmitting = false,
                errorMessage = null,
            )
        } else {
            current.copy(
                isSubmitting = false,
                errorMessage = FeedMessage.CommentSubmitFailed,
            )
        },
    )
}
