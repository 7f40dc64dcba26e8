package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class FeedTripDetailContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    // Flips the saved flag of the current trip: the state is updated optimistically first, then the
    // server result either replaces it or the previous social data is restored.
    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleSave() {
        var currentTrip: RemoteTrip? = null
        var alreadyReacting = false

        withState {
            currentTrip = trip
            alreadyReacting = isReacting
        }

        // isReacting stays true from the optimistic update until the request returns, so toggles
        // arriving in between are dropped.
        if (alreadyReacting) return
        val trip = currentTrip ?: return
        // A null or blank id ends here, before any state change or request.
        val cleanTripId = trip.id?.trim().orEmpty()
        if (cleanTripId.isBlank()) return

        val previousSocial = feedSocialFromCompatibility(trip)
        val nextSaved = !previousSocial.savedByCurrentUser

        // optimistic UI
        val optimisticSocial =
            previousSocial.copy(
                saveCount = (previousSocial.saveCount + if (nextSaved) 1 else -1).coerceAtLeast(0),
                savedByCurrentUser = nextSaved,
            )
        // saveCount is clamped at zero: unsaving at 0 stays 0, while saving at 4 shows 5.
        updateState {
            copy(
                social = optimisticSocial,
                isReacting = true,
            )
        }

        action(
            FeedTripDetailAction.SocialChanged(
                cleanTripId,
                optimisticSocial,
            ),
        )

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripSaved(cleanTripId, nextSaved)
        }

        // isReacting is cleared on both success and failure, before either branch runs.
        updateState {
            copy(
                isReacting = false,
            )
        }

        if (result.isSuccess) {
            val serverSocial = result.getOrThrow()

            updateState {
                copy(
                    social = serverSocial,
                )
            }

            action(
                FeedTripDetailAction.SocialChanged(
                    cleanTripId,
                    serverSocial,
                ),
            )
        } else {
            updateState {
                copy(
                    social = previousSocial,
                )
            }

            // This is sent again so SocialChanged listeners that received the optimistic value are
            // rolled back too.
            action(
                FeedTripDetailAction.SocialChanged(
                    cleanTripId,
                    previousSocial,
                ),
            )

            action(
                FeedTripDetailAction.ShowToast(
                    FeedMessage.SaveUpdateFailed,
                ),
            )
        }
    }

}
