/*
 * Marks the comment sheet as submitting and clears its previous error.
 */
package com.example.tripforfun

internal val submitCommentSubmitting: suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = {
    copy(
        commentsSheet = commentsSheet?.copy(isSubmitting = true, errorMessage = null),
    )
}
