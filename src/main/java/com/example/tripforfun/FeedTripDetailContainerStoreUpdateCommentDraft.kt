/*
 * Builds a reducer that stores the new comment draft and clears the sheet error; a closed sheet
 * stays null.
 */
package com.example.tripforfun

internal fun storeUpdateCommentDraft(
    intent: FeedTripDetailIntent,
): suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = {
    copy(
        commentsSheet = commentsSheet?.copy(
            draft = (intent as FeedTripDetailIntent.UpdateCommentDraft).value,
            errorMessage = null,
        ),
    )
}
