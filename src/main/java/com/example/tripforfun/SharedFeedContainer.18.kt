package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private var allTrips: List<RemoteTripSummary> = emptyList()

    /**
     * Toggles the verified-visit flag on a trip: applies an optimistic update, saves it remotely
     * and restores the previous social state on failure.
     */
    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.toggleTripVerifiedVisit(
        tripId: String,
    ) {
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return
        // Ids not in the loaded feed are ignored silently.
        val trip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        // While the trip is listed in reactingTripIds, a repeat toggle is dropped.
        var alreadyReacting = false
        withState {
            alreadyReacting = this.reactingTripIds.contains(cleanTripId)
        }
        if (alreadyReacting) return

        // The pre-toggle state is kept so a failed save can restore it exactly.
        val originalSocial = feedSocialFromCompatibility(trip)
        val nextVerifiedByCurrentUser = !originalSocial.verifiedByCurrentUser
        // Counts clamp at zero, so un-verifying a trip showing 0 visits keeps 0 rather than -1.
        val optimisticSocial = originalSocial.copy(
            verifiedVisitCount = (
                originalSocial.verifiedVisitCount +
                    if (nextVerifiedByCurrentUser) 1 else -1
                ).coerceAtLeast(0),
            verifiedByCurrentUser = nextVerifiedByCurrentUser,
        )
        updateTripSocialState(
            tripId = cleanTripId,
            social = optimisticSocial,
            isPending = true,
        )

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripVerifiedVisit(cleanTripId, nextVerifiedByCurrentUser)
        }
        // On success the repository's social state replaces the optimistic guess.
        result.fold(
            onSuccess = { social ->
                updateTripSocialState(
                    tripId = cleanTripId,
                    social = social,
                    isPending = false,
                )
            },
            onFailure = {
                updateTripSocialState(
                    tripId = cleanTripId,
                    social = originalSocial,
                    isPending = false,
                )
                action(SharedFeedAction.ShowToast(FeedMessage.VisitUpdateFailed))
            },
        )
    }
}
