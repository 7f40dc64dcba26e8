/*
 * Applies a finished comment deletion to trip detail state: both outcomes drop the comment's
 * deleting mark, success removes the comment and refreshes social data, failure sets an error
 * message.
 */
package com.example.tripforfun

internal fun deleteCommentResultUpdate(
    uiState: FeedTripDetailUiState,
    tripId: String,
    result: Result<FeedCommentMutationResult>,
    cleanCommentId: String
): FeedTripDetailUiState {
    val current = uiState.commentsSheet
    // Ignore the result if the comments sheet was closed or now shows another trip.
    if (current == null || current.objectKey?.objectId != tripId) return uiState

    // On success the new social data goes to both the remote trip and the sheet so they stay in
    // step, and a missing remote trip stays null.
    return result.fold(
        onSuccess = { mutation ->
            uiState.copy(
                remoteTrip = uiState.remoteTrip?.withFeedSocial(mutation.social),
                commentsSheet = current.copy(
                    comments = current.comments.filterNot { it.commentId == cleanCommentId },
                    social = mutation.social,
                    deletingCommentIds = current.deletingCommentIds - cleanCommentId,
                    errorMessage = null
                )
            )
        },
        onFailure = {
            uiState.copy(
                commentsSheet = current.copy(
                    deletingCommentIds = current.deletingCommentIds - cleanCommentId,
                    errorMessage = FeedMessage.CommentDeleteFailed
                )
            )
        }
    )
}
