package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceAtLeast
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    private var allTrips: List<RemoteTripSummary> = emptyList()

    // Toggles the like state of a shared trip, updating the state optimistically and
    // rolling it back when the remote call fails.
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripLike(tripId: String) {
        // Ids are matched after trimming, and blank or unknown ids do nothing.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        val currentTrip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        // A trip already in reactingTripIds is skipped, so a repeated tap cannot send an
        // overlapping request.
        var alreadyReacting = false
        withState {
            if (cleanTripId in reactingTripIds) alreadyReacting = true
        }
        if (alreadyReacting) return

        val previousSocial = feedSocialFromCompatibility(currentTrip)
        val nextLiked = !previousSocial.likedByCurrentUser
        // The count is clamped at zero, so unliking with likeCount 0 gives 0 rather than -1.
        val optimisticSocial = previousSocial.copy(
            likeCount = (previousSocial.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
            likedByCurrentUser = nextLiked,
        )
        updateTripSocialState(
            cleanTripId,
            optimisticSocial,
            true,
        )

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripLiked(cleanTripId, nextLiked)
        }
        if (result.isSuccess) {
            // On success, the social state returned by the repository replaces the optimistic one.
            updateTripSocialState(
                cleanTripId,
                result.getOrThrow(),
                false,
            )
            return
        }

        // On failure, the state captured before the toggle is restored and a toast is shown.
        updateTripSocialState(
            cleanTripId,
            previousSocial,
            false,
        )
        action(SharedFeedAction.ShowToast(FeedMessage.LikeUpdateFailed))
    }

}
