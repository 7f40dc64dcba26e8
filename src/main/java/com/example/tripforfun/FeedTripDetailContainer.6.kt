package com.example.tripforfun

import androidx.compose.runtime.Stable
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

@Stable
sealed class FeedTripDetailIntent {
    data object Refresh : FeedTripDetailIntent()
    data object CloseClicked : FeedTripDetailIntent()
    data object ToggleRecommendClicked : FeedTripDetailIntent()
    data object ToggleBookmarkClicked : FeedTripDetailIntent()
    data object ToggleWantToGoClicked : FeedTripDetailIntent()
    data object ShareClicked : FeedTripDetailIntent()
    data class UseAsTemplateClicked(val asSaved: Boolean) : FeedTripDetailIntent()
}

@Stable
data class FeedTripDetailUiState(
    val stateId: String,
    val initialTrip: RemoteTrip? = null,
    val currentTrip: RemoteTrip? = null,
    val shouldClose: Boolean = false,
) {
    /**
     * The loader shows only while no trip of either kind exists and the screen is not closing.
     */
    val shouldShowLoader: Boolean
        get() = currentTrip == null && initialTrip == null && !shouldClose
}

@Stable
sealed class FeedTripDetailAction {
    data class SocialChanged(
        val tripId: String,
        val social: FeedSocialDto
    ) : FeedTripDetailAction()

    data class UseAsTemplate(
        val trip: RemoteTrip,
        val asSaved: Boolean
    ) : FeedTripDetailAction()

    data class ShareTrip(
        val trip: RemoteTrip
    ) : FeedTripDetailAction()

    data class ShowToast(
        val feedMessage: FeedMessage
    ) : FeedTripDetailAction()
}

fun feedTripDetailContainer(
    initialTrip: RemoteTrip,
    initialFeedItem: FeedTripItem? = null,
    feedRepository: SharedFeedRepository,
    scope: CoroutineScope,
): Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> =
    FeedTripDetailContainer(
        initialTrip = initialTrip,
        initialFeedItem = initialFeedItem,
        feedRepository = feedRepository,
        scope = scope,
    )

class FeedTripDetailContainer(
    initialTrip: RemoteTrip,
    initialFeedItem: FeedTripItem?,
    private val feedRepository: SharedFeedRepository,
    scope: CoroutineScope,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    private val tripState = TripForFunStateHolder(
        scope = scope + CoroutineName("FeedTripDetailContainerState"),
        initialState = initialTrip.seedFeedTripDetailState(initialFeedItem),
    )

    private val seedFeedItem = initialFeedItem ?: initialTrip.toFallbackFeedTripItem()

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleRecommend() {
        var currentTrip: RemoteTrip? = null
        var alreadyReacting = false
        withState {
            // Falls back to the state's initial trip when no current trip is loaded yet.
            currentTrip = this.currentTrip ?: initialTrip
            alreadyReacting = shouldClose
        }
        // Nothing is sent or changed once the state is marked to close.
        if (alreadyReacting) return
        val trip = currentTrip ?: return
        // A missing or blank id after trimming leaves the state untouched.
        val tripId = trip.id?.trim()?.takeIf { it.isNotBlank() } ?: return
        val previousSocial = feedSocialFromCompatibility(trip)
        val nextRecommended = !previousSocial.recommendedByCurrentUser
        // Count moves by one toward the new flag and never drops below zero: 4 unrecommended
        // becomes 5, and 0 while recommended stays 0 instead of -1.
        val optimisticSocial = previousSocial.copy(
            recommendationCount = (previousSocial.recommendationCount + if (nextRecommended) 1 else -1)
                .coerceAtLeast(0),
            recommendedByCurrentUser = nextRecommended,
        )
        updateState { withFeedSocial(optimisticSocial) }
        // Emitted before the network call, so listeners show the change at once.
        action(FeedTripDetailAction.SocialChanged(tripId, optimisticSocial))

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripRecommended(tripId, nextRecommended)
        }
        // Runs before the result is inspected, so the pending flag clears on both success and
        // failure.
        updateState { clearPendingRecommend() }
        result.onSuccess { serverSocial ->
            updateState { withFeedSocial(serverSocial) }
            action(FeedTripDetailAction.SocialChanged(tripId, serverSocial))
        }.onFailure {
            // Roll back the optimistic update and tell the user
            updateState { withFeedSocial(previousSocial) }
            // Listeners that received the optimistic value get the previous one back, keeping them
            // in step with this state.
            action(FeedTripDetailAction.SocialChanged(tripId, previousSocial))
            action(FeedTripDetailAction.ShowToast(FeedMessage.RecommendUpdateFailed))
        }
    }
}
