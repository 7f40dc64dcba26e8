/*
 * Sets an open comments sheet to submitting and clears its error; leaves a null sheet null.
 */
package com.example.tripforfun

class CommentSheetSubmittedUpdate {
    fun update(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        commentsSheet = state.commentsSheet?.copy(
            isSubmitting = true,
            errorMessage = null
        )
    )
}
