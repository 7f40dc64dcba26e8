package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    var allTrips: List<RemoteTripSummary> = emptyList()

    // Toggles a trip's saved state: updates the social state optimistically, saves through the
    // repository, and rolls back with a toast on failure.
    suspend fun toggleTripSave(
        context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        tripId: String,
    ) {
        // The trimmed id is used for the lookup and every later update, and a blank id does
        // nothing.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) {
            return
        }
        val trip = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        var shouldReject = false
        context.withState {
            val saveBeforeMutation = savingTripIds.isBeforeMutation(cleanTripId)
            // A Rejected result returns before any optimistic change or repository call.
            when (saveBeforeMutation) {
                InFlightBeforeMutation.Rejected -> shouldReject = true
                InFlightBeforeMutation.Added -> Unit
            }
        }
        if (shouldReject) {
            return
        }

        // Captured before the optimistic update so a failure can restore exactly these values.
        val previousSocial = trip.feedSocialFromCompatibility()
        val nextSaved = !previousSocial.savedByCurrentUser
        val optimisticSocial = previousSocial.copy(
            saveCount = (previousSocial.saveCount + if (nextSaved) 1 else -1).coerceAtLeast(0),
            savedByCurrentUser = nextSaved,
        )
        context.updateTripSocialState(
            tripId = cleanTripId,
            social = optimisticSocial,
            isSaving = true,
        )

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripSaved(cleanTripId, nextSaved)
        }
        result.fold(
            onSuccess = { social ->
                context.updateTripSocialState(
                    tripId = cleanTripId,
                    social = social,
                    isSaving = false,
                )
            },
            onFailure = {
                context.updateTripSocialState(
                    tripId = cleanTripId,
                    social = previousSocial,
                    isSaving = false,
                )
                context.action(SharedFeedAction.ShowToast(FeedMessage.SaveUpdateFailed))
            },
        )
    }
}
