package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    // Loads the next page of comments for the open comments sheet and applies the social data that comes back.
    private suspend fun loadMoreComments(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>
    ) {
        val state = pipeline.snapshot() ?: return
        val sheetState = state.commentsSheet ?: return
        val nextCursor = sheetState.nextCursor?.trim().orEmpty()
        // A null, empty or whitespace-only cursor means no further page; also skip while any load
        // is running so requests never overlap.
        if (nextCursor.isBlank() || sheetState.isLoading || sheetState.isLoadingMore) return

        // Read before suspending, so the request and both result updates use the same object.
        val objectId = sheetState.objectKey.objectId
        pipeline.updateState { startLoadingMoreComments() }

        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(
                objectId = objectId,
                afterCommentId = nextCursor,
            )
        }

        // Runs on failure too; social data is applied only on success.
        pipeline.updateState { finishLoadMoreComments(objectId, result) }
        result.getOrNull()?.let { payload ->
            pipeline.updateTripSocialState(objectId, payload.social)
        }
    }
}
