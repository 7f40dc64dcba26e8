package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

// Toggling the like state of a trip: it reads the current trip, applies the change
// optimistically, saves it through the repository, and then either keeps the server
// result or reverts and shows a message.
class FeedTripDetailContainer(
    private val feedRepository: SharedFeedRepository
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleLike() {
        var currentTrip: RemoteTrip? = null
        var alreadyReacting = false
        withState {
            currentTrip = trip
            alreadyReacting = isReacting
        }
        // isReacting is set with the optimistic update, so a second toggle is ignored until the
        // server replies.
        if (alreadyReacting) return

        val trip = currentTrip ?: return
        val cleanTripId = trip.id?.trim().orEmpty()
        if (cleanTripId.isBlank()) return

        val previousSocial = trip.feedSocialFromCompatibility()
        val nextLiked = !previousSocial.likedByCurrentUser
        // Flip the like and move the count one step the same way. The count never drops below
        // zero: a liked trip showing 0 likes becomes 0, not -1.
        val optimisticSocial = previousSocial.copy(
            likeCount = (previousSocial.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
            likedByCurrentUser = nextLiked
        )

        updateState {
            copy(
                trip = this.trip?.applySocialCompatibility(optimisticSocial),
                isReacting = true
            )
        }
        action(FeedTripDetailAction.SocialChanged(cleanTripId, optimisticSocial))

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripLiked(
                tripId = cleanTripId,
                liked = nextLiked
            )
        }

        // Cleared before either branch, so success and failure both end with isReacting false.
        updateState { copy(isReacting = false) }
        result.onSuccess { serverSocial ->
            updateState {
                copy(trip = this.trip?.applySocialCompatibility(serverSocial))
            }
            action(FeedTripDetailAction.SocialChanged(cleanTripId, serverSocial))
        }.onFailure {
            updateState {
                // Failure restores the social values read before the toggle and sends them out
                // too.
                copy(trip = this.trip?.applySocialCompatibility(previousSocial))
            }
            action(FeedTripDetailAction.SocialChanged(cleanTripId, previousSocial))
            action(FeedTripDetailAction.ShowToast(FeedMessage.LikeUpdateFailed))
        }
    }

}
