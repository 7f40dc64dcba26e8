package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private var allTrips: List<RemoteTripSummary> = emptyList()

    suspend fun deleteComment(
        context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        commentId: String
    ) {
        // Trimmed so padded ids match the in-flight set; blank ids are ignored.
        val cleanCommentId = commentId.trim()
        if (cleanCommentId.isBlank()) return

        val sheet = snapshot(context)?.commentsSheet ?: return
        // A delete for this comment is already in flight.
        if (sheet.deletingCommentIds.contains(cleanCommentId)) return
        // Read the trip id before the request suspends, so the result is applied to this trip even
        // if the sheet changes meanwhile.
        val tripId = sheet.objectKey.objectId

        // Mark the id before the network call so a repeated delete for it returns at the in-flight
        // check above.
        context.updateState { markCommentDeleting(cleanCommentId) }
        val result = withContext(Dispatchers.IO) { feedRepository.deleteRemoteTripComment(cleanCommentId) }
        context.updateState { applyCommentDeleted(tripId, result, cleanCommentId) }

        // getOrThrow cannot throw inside this success check.
        if (result.isSuccess) {
            updateTripSocialState(context = context, tripId = tripId, social = result.getOrThrow().social)
        }
    }

    private suspend fun updateTripSocialState(
        context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        tripId: String,
        social: FeedSocialDto,
        reactingLike: Boolean? = null,
        reactingSave: Boolean? = null,
        reactingRecommend: Boolean? = null,
        reactingVerifiedVisit: Boolean? = null
    ) {
        // Keep the cached trip list in sync with the new social data before re-deriving the feed.
        allTrips = allTrips.map { trip ->
            if (trip.id == tripId) trip.withFeedSocial(social) else trip
        }
        // Falls back to default state when no snapshot is available.
        val state = snapshot(context) ?: SharedFeedUiState()
        val renderLists = deriveRenderLists(state)
        context.updateState {
            applyTripSocial(
                renderLists = renderLists,
                tripId = tripId,
                reactingLike = reactingLike,
                reactingSave = reactingSave,
                reactingRecommend = reactingRecommend,
                reactingVerifiedVisit = reactingVerifiedVisit
            )
        }
    }
}
