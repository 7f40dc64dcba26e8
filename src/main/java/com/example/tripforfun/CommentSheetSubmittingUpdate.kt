/*
 * Sets the comment-empty error on an open comments sheet; a null sheet stays null.
 */
package com.example.tripforfun

class CommentSheetSubmittingUpdate {
    fun update(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        commentsSheet = state.commentsSheet?.copy(
            errorMessage = FeedMessage.CommentEmpty
        )
    )
}
