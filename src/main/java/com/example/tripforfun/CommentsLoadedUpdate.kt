/*
 * Builds a reducer that applies a comments page result to the open comments sheet. On success it
 * stores the page; on failure it stores an error.
 */
package com.example.tripforfun

internal fun commentsLoadedUpdate(
    cleanTripId: String,
    result: Result<FeedCommentsPage>,
): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState = { state ->
    val sheet = state.commentsSheet
    if (sheet?.objectKey?.objectId != cleanTripId) {
        state
    } else if (result.isSuccess) {
        val page = result.getOrThrow()
        // The page's social data goes both to the sheet and to the remote trip, when one exists.
        state.copy(
            remoteTrip = state.remoteTrip?.withFeedSocial(page.social),
            commentsSheet = sheet.copy(
                isLoading = false,
                comments = page.comments,
                nextCursor = page.nextCursor,
                social = page.social,
                errorMessage = null,
            ),
        )
    } else {
        // On failure the comments and cursor already loaded are kept.
        state.copy(
            commentsSheet = sheet.copy(
                isLoading = false,
                errorMessage = FeedMessage.CommentsLoadFailed,
            ),
        )
    }
}
