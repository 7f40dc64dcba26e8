package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

class FeedTripDetailContainer(
    params: FeedTripDetailParams,
    container: FlowMviContainer,
    private val rootContainer: RootContainer,
    private val externalActions: FeedTripDetailExternalActions,
    private val maintenance: FeedTripDetailMaintenance,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    private val feedRepository = container.sharedFeedRepository()

    // Applies the toggle optimistically, saves it remotely and then either adopts the
    // server's social data or restores the previous one and shows a toast.
    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleVerifiedVisit() {
        var currentTrip: RemoteTrip? = null
        var alreadyReacting = false
        withState {
            alreadyReacting = verifiedVisitInFlight
            currentTrip = featuredTrip
        }
        // A tap while a toggle is still in flight is ignored, so two requests never overlap.
        if (alreadyReacting) return
        val trip = currentTrip ?: return
        val tripId = trip.id?.trim().orEmpty()
        // A blank or missing id makes no remote call.
        if (tripId.isBlank()) return

        // Kept so a failed save can restore exactly what was shown before.
        val previousSocial = feedSocialFromCompatibility(trip)
        val nextVerifiedByCurrentUser = !previousSocial.verifiedByCurrentUser
        // The count moves with the flag and never goes below zero: 3 with the flag off becomes 4,
        // and 0 with the flag on stays 0 instead of -1.
        val optimisticSocial = previousSocial.copy(
            verifiedVisitCount = (previousSocial.verifiedVisitCount + if (nextVerifiedByCurrentUser) 1 else -1)
                .coerceAtLeast(0),
            verifiedByCurrentUser = nextVerifiedByCurrentUser,
        )

        updateState { applyOptimisticSocial(optimisticSocial) }
        // SocialChanged is sent for the optimistic, server and restored values so the feed stays
        // in step with this screen.
        action(FeedTripDetailAction.SocialChanged(tripId, optimisticSocial))

        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripVerifiedVisit(tripId, nextVerifiedByCurrentUser)
        }
        // Cleared before the fold, so success and failure both release the pending flag.
        updateState { clearPendingReaction() }

        result.fold(
            onSuccess = { social ->
                updateState { applyServerSocial(social) }
                action(FeedTripDetailAction.SocialChanged(tripId, social))
            },
            onFailure = {
                updateState { revertSocial(previousSocial) }
                action(FeedTripDetailAction.SocialChanged(tripId, previousSocial))
                action(FeedTripDetailAction.ShowToast(FeedMessage.VisitUpdateFailed))
            },
        )
    }

    override val store: Store<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> = store(
        initial = FeedTripDetailUiState(
            featuredTrip = params.trip,
            ownerSummary = params.trip?.let(::parseFeedAuthorSummary),
        ),
    ) {
        // Returning null treats any exception as handled, keeping the store running.
        recover { null }
        configure {
            debuggable = BuildConfig.DEBUG
            this.name = "FeedTripDetail"
        }
        init {
            refreshDetail(force = false)
        }

        reduce { intent ->
            when (intent) {
                FeedTripDetailIntent.DismissDetail,
                FeedTripDetailIntent.OpenComments,
                FeedTripDetailIntent.ToggleSave,
                FeedTripDetailIntent.ToggleLike,
                is FeedTripDetailIntent.BoostTrip,
                -> state

                FeedTripDetailIntent.ToggleVerifiedVisit -> {
                    toggleVerifiedVisit()
                    state
                }

                is FeedTripDetailIntent.OpenOrganizerProfile -> {
                    // Unusable targets are dropped without navigating.
                    intent.profileTarget.takeIf(ProfileTarget::isUsable)?.let { target ->
                        rootContainer.push(ProfileRoute(target, entrySource = "feed_trip"))
                    }
                    state
                }

                FeedTripDetailIntent.Back -> {
                    rootContainer.pop()
                    state
                }
            }
        }
    }
}
