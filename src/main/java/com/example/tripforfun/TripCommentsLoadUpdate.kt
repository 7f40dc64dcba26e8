/*
 * Applies a finished comments fetch to the open sheet: the page's comments, cursor and social data
 * on success, or a load error on failure; loading stops either way.
 */
package com.example.tripforfun

internal class TripCommentsLoadUpdate(
    private val cleanTripId: String,
    private val result: Result<FeedCommentsPage>
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(current: SharedFeedUiState): SharedFeedUiState {
        val currentSheet = current.commentsSheet
        // Left unchanged when the sheet is closed or now shows another object, so a late response
        // can't overwrite it.
        return if (currentSheet?.objectKey?.objectId != cleanTripId) {
            current
        } else if (result.isSuccess) {
            val payload = result.getOrThrow()
            current.copy(
                commentsSheet = currentSheet.copy(
                    isLoading = false,
                    comments = payload.comments,
                    nextCursor = payload.nextCursor,
                    social = payload.social,
                    errorMessage = null
                )
            )
        } else {
            current.copy(
                commentsSheet = currentSheet.copy(
                    isLoading = false,
                    errorMessage = FeedMessage.CommentsLoadFailed
                )
            )
        }
    }
}
