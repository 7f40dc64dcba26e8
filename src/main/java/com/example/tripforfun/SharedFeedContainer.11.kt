package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class SharedFeedContainer(
    private val appContainer: AppContainer,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private val feedRepository = appContainer.sharedFeedRepository

    private var allTrips: List<RemoteTripSummary> = emptyList()
    private val tripGalleryCache: MutableMap<String, List<RemotePoi>> = mutableMapOf()

    private var lastRemoteRefreshAtMillis = 0L

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.cancelPendingTrip(
        tripId: String,
    ) {
        withContext(Dispatchers.IO) {
            feedRepository.cancelTripUpload(tripId)
        }
    }

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.deleteOwnTrip(
        tripId: String,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        val state = snapshot() ?: return
        val currentUserId = state.currentUserId
        if (currentUserId == null) {
            action(SharedFeedAction.ShowToast(FeedMessage.LoginRequiredToDeletePost))
            return
        }

        val post = allTrips.firstOrNull { it.id == cleanTripId }
        // A trip missing from allTrips gives a null post, which never equals the non-null user id,
        // so unknown trips also get the own-post-only toast.
        if (post?.userId != currentUserId) {
            action(SharedFeedAction.ShowToast(FeedMessage.OwnPostDeleteOnly))
            return
        }
        // Checked after ownership, so a repeated tap while the delete is in flight returns
        // silently.
        if (cleanTripId in state.deletingTripIds) return

        updateState { copy(deletingTripIds = deletingTripIds + cleanTripId) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.unpublishRemoteTrip(cleanTripId)
        }
        // Cleared before the result check on both success and failure, so a failed delete can be
        // retried.
        updateState { copy(deletingTripIds = deletingTripIds - cleanTripId) }
        if (result.isFailure) {
            reportFeedFailure(
                FeedDiagnosticsSurface.UnpublishTrip,
                result.exceptionOrNull(),
                mapOf("tripId" to cleanTripId, "operation" to "delete_own_trip"),
            )
            action(SharedFeedAction.ShowToast(FeedMessage.PostDeleteFailed))
            return
        }

        // Local data is dropped only after the remote unpublish succeeds.
        allTrips = allTrips.filterNot { it.id == cleanTripId }
        tripGalleryCache.remove(cleanTripId)
        // State is read again because it may have changed during the suspending call.
        val latestState = snapshot() ?: SharedFeedUiState(currentUserId = currentUserId)
        val renderLists = deriveRenderLists(latestState)
        updateState { applyTripRemoval(renderLists, cleanTripId) }
        action(SharedFeedAction.ShowToast(FeedMessage.PostDeleted))
        lastRemoteRefreshAtMillis = 0L
        refresh(showSpinner = false)
    }

}
