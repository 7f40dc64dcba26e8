package com.example.tripforfun

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class FeedTripDetailContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    // Loads the users who liked the current trip and pushes the result into state.
    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.showTripLikeUsers() {
        // withState hands the current state to the block; the ref carries remoteTrip out, and a
        // null element ends the load.
        val trip = Ref.ObjectRef<RemoteTrip>()
        withState {
            trip.element = remoteTrip
        }
        val currentTrip = trip.element ?: return
        // A null or whitespace-only id stops here before any state change or request.
        val cleanTripId = currentTrip.id?.trim() ?: ""
        if (cleanTripId.isBlank()) return
        updateState { ftdcUpdateTripLikeCount(cleanTripId, currentTrip) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripLikeUsers(cleanTripId)
        }
        updateState { ftdcUpdateTripLikeUsers(cleanTripId, result) }
    }

    // Loads the comments of the current trip and reports the updated social counters.
    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.openComments() {
        val trip = snapshot()?.remoteTrip ?: return
        val cleanTripId = trip.id?.trim() ?: ""
        if (cleanTripId.isBlank()) return
        updateState { ftdcUpdateTripCommentsTrip(cleanTripId, trip) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(cleanTripId)
        }
        updateState { ftdcUpdateTripCommentsPage(cleanTripId, result) }
        // Only a successful page emits SocialChanged; a failure still reaches state through the
        // page update but sends no action.
        result.getOrNull()?.let { page ->
            action(FeedTripDetailAction.SocialChanged(cleanTripId, page.social))
        }
    }

}
