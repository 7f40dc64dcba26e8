package com.example.tripforfun

/** Paso 1 — entra comentario en "borrando" y se limpia el mensaje de error anterior. */
internal class DeleteCommentMarkDeleting(private val cleanCommentId: String) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // With no comments sheet open, commentsSheet stays null and nothing is marked deleting.
        val updated = state.commentsSheet?.copy(
            deletingCommentIds = state.commentsSheet.deletingCommentIds + cleanCommentId,
            message = null,
        )

        return state.copy(commentsSheet = updated)
    }
}
