package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class FeedTripDetailContainer(
    private val basketRepository: TripBasketRepository,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {
    /**
     * Adds the trip in state to the active builder session. Does nothing without a trip, and only
     * reports and toasts when route geometry is missing.
     */
    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.saveToBuilder() {
        // Values are copied out of withState so that the checks below all use one snapshot of the
        // state.
        var trip: RemoteTrip? = null
        var hasRouteGeometry = false
        var canSave = false
        // Read the trip and whether it may be saved from the current state
        withState {
            trip = this.trip
            hasRouteGeometry = this.trip?.routeGeometryPayload?.hasPersistableGeometry == true
            canSave = hasRouteGeometry && !isSavingToBuilder
        }
        val remoteTrip = trip ?: return

        // If geometry exists but a save is already running, this returns silently, so repeated
        // taps start no second save.
        if (!canSave) {
            if (!hasRouteGeometry) {
                val diagnosticMessage = "missing_route_geometry"
                reportFeedTripDetailFailure(
                    FeedTripDetailDiagnosticsSurface.SaveToBuilder,
                    feedTripDetailProblemException(
                        code = "FEED_TRIP_ROUTE_MISSING",
                        message = "The feed trip could not be saved to the builder because route geometry is missing.",
                        context = mapOf("reason" to diagnosticMessage),
                    ),
                    remoteTrip.feedDetailRouteDiagnostics() +
                        mapOf(
                            "tripId" to (remoteTrip.id ?: ""),
                            "operation" to "save_to_builder",
                            "reason" to "missing_route_geometry",
                        ),
                    true,
                )
                action(FeedTripDetailAction.ShowToast(FeedMessage.RouteMissingGeometry))
            }
            return
        }

        // The flag is set before the IO call so that later calls fail the canSave check.
        updateState { copy(isSavingToBuilder = true) }
        val result = withContext(Dispatchers.IO) {
            // runCatching turns a repository failure into a Result, so the flags below are reset
            // on both outcomes.
            runCatching {
                basketRepository.addRemoteTripToActiveSession(
                    sessionId = null,
                    trip = remoteTrip,
                    addedFrom = BuilderSessionItemAddedFrom.FEED,
                )
            }
        }
        updateState {
            copy(
                isSavingToBuilder = false,
                isSavedToBuilder = true,
            )
        }
        result.fold(
            onSuccess = { session ->
                action(
                    FeedTripDetailAction.ShowToast(
                        FeedMessage.RouteAddedToPlan(session.items.size),
                    ),
                )
            },
            onFailure = { error ->
                reportFeedTripDetailFailure(
                    FeedTripDetailDiagnosticsSurface.SaveToBuilder,
                    error,
                    remoteTrip.feedDetailRouteDiagnostics() +
                        mapOf("tripId" to (remoteTrip.id ?: ""), "operation" to "save_to_builder"),
                    true,
                )
                action(
                    FeedTripDetailAction.ShowToast(
                        error.feedPlanToastMessage(FeedMessage.RouteAddFailed),
                    ),
                )
            },
        )
    }
}
