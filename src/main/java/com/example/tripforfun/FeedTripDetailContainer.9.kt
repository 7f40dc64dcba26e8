package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

// Loads more comments for the open comments sheet and submits a new comment.
class FeedTripDetailContainer : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {
    private val feedRepository = SharedFeedRepository()

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.loadMoreComments() {
        val currentState = snapshot() ?: return
        val sheetState = currentState.commentsSheet ?: return
        val cursor = sheetState.nextCursor?.trim().orEmpty()
        // A blank cursor means there are no more pages. Any load already running also blocks this
        // one, so the same page is not requested twice.
        if (cursor.isBlank() || sheetState.isLoading || sheetState.isLoadingMore) {
            return
        }
        // Captured before the request so the result is tied to the trip it was fetched for, even
        // if the sheet changes meanwhile.
        val tripId = sheetState.objectKey.objectId

        updateState {
            copy(commentsSheet = loadMoreCommentsStarted(this.commentsSheet))
        }

        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(
                tripId = tripId,
                cursor = cursor,
            )
        }

        // Reads the sheet again instead of reusing the snapshot, because it may have changed while
        // the request ran.
        updateState {
            copy(commentsSheet = loadMoreCommentsUpdated(
                commentsSheet = this.commentsSheet,
                tripId = tripId,
                result = result,
            ))
        }

        result.getOrNull()?.let { commentPage ->
            action(FeedTripDetailAction.SocialChanged(tripId, commentPage.social))
        }
    }

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.submitComment() {
        val currentState = snapshot() ?: return
        val sheetState = currentState.commentsSheet ?: return
        val tripId = sheetState.objectKey.objectId
        val draft = sheetState.draft.trim()

        // Checked before the in-flight guard, so an empty draft is reported even during a submit.
        if (draft.isBlank()) {
            updateState {
                copy(commentsSheet = submitCommentEmpty(this.commentsSheet))
            }
            return
        }
        if (sheetState.isSubmitting) {
            return
        }
        if (currentState.currentUserId.isNullOrBlank()) {
            action(FeedTripDetailAction.ShowToast(FeedMessage.LoginRequiredToComment))
            return
        }

        updateState {
            copy(commentsSheet = submitCommentStarted(this.commentsSheet))
        }

        val result = withContext(Dispatchers.IO) {
            feedRepository.createRemoteTripComment(
                tripId = tripId,
                body = draft,
            )
        }

        updateState {
            copy(commentsSheet = submitCommentUpdated(
                commentsSheet = this.commentsSheet,
                tripId = tripId,
                result = result,
            ))
        }

        // Social counts are forwarded only on success.
        result.onSuccess { social ->
            action(FeedTripDetailAction.SocialChanged(tripId, social.social))
        }
    }

}
