package com.example.tripforfun

import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class FeedTripDetailContainer(
    private val savedStateHandle: SavedStateHandle,
    private val sharedPreferences: SharedPreferences,
    private val feedRepository: SharedFeedRepository,
    private val addRemotePlaceToSavedUseCase: AddRemotePlaceToSavedUseCase,
    private val reactionRepository: FeedReactionRepository,
    private val savePostForLaterUseCase: SavePostForLaterUseCase,
    private val removeSavedPostUseCase: RemoveSavedPostUseCase,
    private val observeSavedPostPendingPlaceIdsUseCase: ObserveSavedPostPendingPlaceIdsUseCase,
    private val recordFeedInteractionUseCase: RecordFeedInteractionUseCase,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {
    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.deleteTrip() {
        var tripId: String? = null
        var canDelete = false
        // Takes the trip id and the delete permission from one state snapshot; the rest of the
        // method works on these copies.
        withState {
            tripId = detail?.tripId
            canDelete = canDeleteTrip
        }

        // A null, empty or whitespace-only id ends the call silently, with no toast and no
        // request.
        val cleanTripId = tripId?.trim().orEmpty()
        if (cleanTripId.isBlank()) {
            return
        }
        if (!canDelete) {
            action(FeedTripDetailAction.ShowToast(FeedMessage.OwnPostDeleteOnly))
            return
        }

        updateState { copy(isDeleting = true) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.unpublishRemoteTrip(cleanTripId)
        }
        // Cleared before the result is checked, so isDeleting ends false on both the failure and
        // the success path.
        updateState { copy(isDeleting = false) }

        if (result.isFailure) {
            reportFeedTripDetailFailure(
                FeedTripDetailDiagnosticsSurface.Delete,
                result.exceptionOrNull(),
                mapOf(
                    "tripId" to cleanTripId,
                    "operation" to "delete_trip",
                ),
            )
            action(FeedTripDetailAction.ShowToast(FeedMessage.PostDeleteFailed))
            return
        }

        // isDeleted is set before the toast and the Deleted action are emitted.
        updateState { copy(isDeleted = true) }
        action(FeedTripDetailAction.ShowToast(FeedMessage.PostDeleted))
        action(FeedTripDetailAction.Deleted)
    }

}
