package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.reduce

class SharedFeedContainer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val notificationRepository: NotificationRepository,
    private val feedRepository: SharedFeedRepository = SharedFeedRepository(context),
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    override val store: Store<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> = store(SharedFeedUiState()) {
        reduce { intent ->
            when (intent) {
                SharedFeedIntent.Refresh -> refresh()
                is SharedFeedIntent.ToggleLike -> toggleLike(intent)
                is SharedFeedIntent.BookmarkTrip -> bookmarkTrip(intent)
                SharedFeedIntent.OpenComments -> openCommentsSheet()
                SharedFeedIntent.DismissComments -> dismissCommentsSheet()
                SharedFeedIntent.ReloadComments -> retryCommentsLoading()
                is SharedFeedIntent.UpdateCommentDraft -> updateCommentDraft(intent)
                SharedFeedIntent.SubmitComment -> submitComment()
                is SharedFeedIntent.DeleteComment -> deleteComment(intent)
                is SharedFeedIntent.ShareTrip -> shareTrip(intent)
            }
        }
    }

    // Validates the draft, checks that a user is logged in, saves the comment remotely
    // and then refreshes the trip's social state on success.
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.submitComment() {
        val currentState = snapshot() ?: return
        val commentsSheet = currentState.commentsSheet ?: return
        val tripId = commentsSheet.objectKey.objectId
        // The trimmed text is what gets sent, so a whitespace-only draft counts as empty.
        val content = commentsSheet.draft.trim()
        if (content.isBlank()) {
            updateState { copy(commentsSheet = this.commentsSheet?.copy(errorMessage = FeedMessage.CommentEmpty)) }
            return
        }
        if (commentsSheet.isSubmitting) return
        val currentUserId = snapshot()?.currentUserId
        if (currentUserId.isNullOrBlank()) {
            action(SharedFeedAction.ShowToast(FeedMessage.LoginRequiredToComment))
            return
        }

        // Setting isSubmitting and clearing the draft before the network call makes the check
        // above turn away repeat submits while this one is in flight.
        updateState {
            copy(
                commentsSheet = this.commentsSheet?.copy(
                    isSubmitting = true,
                    draft = "",
                    errorMessage = null,
                    emptyMessage = null,
                ),
            )
        }

        // The repository call runs on the IO dispatcher, off the reducer's thread.
        val result = withContext(Dispatchers.IO) {
            feedRepository.createRemoteTripComment(tripId = tripId, content = content)
        }
        updateState {
            val sheet = this.commentsSheet
            // The sheet may have been dismissed or switched to another trip while the request ran,
            // so a late result for this trip leaves the current state untouched.
            if (sheet == null || sheet.objectKey.objectId != tripId) return@updateState this
            copy(
                commentsSheet = sheet.copy(
                    isSubmitting = false,
                    emptyMessage = if (result.isSuccess) null else sheet.emptyMessage,
                    errorMessage = null,
                ),
            )
        }
        // getOrThrow cannot throw here because success was checked, and social counts change only
        // after the comment is saved.
        if (result.isSuccess) {
            val social = result.getOrThrow().social
            updateTripSocialState(tripId, social)
        }
    }
}
