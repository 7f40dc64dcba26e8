package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer internal constructor(
    private val feedRepository: SharedFeedRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    private var allTrips: List<RemoteTripSummary> = emptyList()

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.showTripLikeUsers(
        tripId: String,
    ) {
        // The id is trimmed before lookup and fetch; a blank id returns without touching state.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        // A trip missing from the feed still loads its likes, just with an empty title.
        val title = allTrips.firstOrNull { it.id == cleanTripId }?.title.orEmpty()
        updateState { tripLikeUsersLoading(cleanTripId, title) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripLikeUsers(cleanTripId)
        }
        updateState {
            tripLikeUsersResult(cleanTripId, result)
        }
    }

    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openTripComments(
        tripId: String,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        // Unlike the likes list, comments open only for a trip present in the loaded feed; an
        // unknown id returns and leaves state unchanged.
        val trip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        updateState { tripCommentsLoading(cleanTripId, trip) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(cleanTripId)
        }
        updateState {
            tripCommentsResult(cleanTripId, result)
        }
        // Keep the feed's like/comment counters in sync with the freshly loaded page.
        result.getOrNull()?.let { response ->
            updateTripSocialState(cleanTripId, response.social)
        }
    }
}
