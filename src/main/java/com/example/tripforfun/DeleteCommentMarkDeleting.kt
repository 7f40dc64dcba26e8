package com.example.tripforfun

internal fun deleteCommentMarkDeleting(
    uiState: FeedTripDetailUiState,
    cleanCommentId: String
): FeedTripDetailUiState {
    // With no comments sheet open it stays null, so nothing is marked.
    return uiState.copy(
        commentsSheet = uiState.commentsSheet?.copy(
            deletingCommentIds = uiState.commentsSheet.deletingCommentIds + cleanCommentId,
            commentError = null
        )
    )
}
