/*
 * Marks a comment as deleting and clears the sheet's error, for trip detail state and, through a
 * callable class, for shared feed state.
 */
package com.example.tripforfun

internal fun deleteCommentMarkDeleting(
    uiState: FeedTripDetailUiState,
    cleanCommentId: String
): FeedTripDetailUiState {
    return uiState.copy(
        commentsSheet = uiState.commentsSheet?.copy(
            deletingCommentIds = uiState.commentsSheet.deletingCommentIds + cleanCommentId,
            errorMessage = null
        )
    )
}

/** Paso 1 — entra comentario en "borrando" y se limpia el mensaje de error anterior. */
internal class DeleteCommentMarkDeleting(private val cleanCommentId: String) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // A null sheet stays null, so the call leaves the state as it was.
        val updated = state.commentsSheet?.copy(
            deletingCommentIds = state.commentsSheet.deletingCommentIds + cleanCommentId,
            errorMessage = null,
        )
        return state.copy(commentsSheet = updated)
    }
}
