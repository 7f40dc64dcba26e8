/*
 * Marks an empty comment submission as an error on the open sheet.
 */
package com.example.tripforfun

internal val submitCommentEmpty: suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = {
    copy(
        commentsSheet = commentsSheet?.copy(
            errorMessage = FeedMessage.CommentEmpty,
        ),
    )
}
