package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class FeedTripDetailContainer(
    private val basketRepository: TripBasketRepository
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {
    /**
     * Adds the selected stop range of the current feed trip to the active builder session,
     * reporting and toasting instead when the trip has no route geometry or the range cannot be
     * saved.
     */
    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.saveSelectedSegmentToBuilder() {
        var trip: RemoteTrip? = null
        var startIndex = 0
        var endIndex = 0
        var hasRouteGeometry = false
        var canSave = false
        // Snapshot the selected trip and segment range from the current state.
        withState {
            trip = remoteTrip
            startIndex = segmentStartStopIndex
            endIndex = segmentEndStopIndex
            hasRouteGeometry = trip?.hasRouteGeometry() == true
            // canSaveSegment is only consulted when route geometry exists, so missing geometry
            // always wins as the failure reason.
            canSave = hasRouteGeometry && trip?.canSaveSegment(startIndex, endIndex) == true
        }
        // With no trip loaded, nothing is reported or shown.
        val remoteTrip = trip ?: return
        val reason: String
        val diagnosticMessage: String
        val feedbackMessage: FeedMessage

        // Rejected segments leave state untouched and never reach the repository.
        if (!canSave) {
            reason = if (!hasRouteGeometry) {
                "missing_route_geometry"
            } else {
                "invalid_segment_range"
            }
            diagnosticMessage = if (!hasRouteGeometry) {
                "missing_route_geometry_for_segment"
            } else {
                "invalid_segment_range"
            }
            feedbackMessage = if (!hasRouteGeometry) {
                FeedMessage.SegmentMissingRouteGeometry
            } else {
                FeedMessage.SegmentInvalid
            }
            reportFeedTripDetailFailure(
                surface = FeedTripDetailDiagnosticsSurface.SaveSegmentToBuilder,
                throwable = feedTripDetailProblemException(
                    code = if (!hasRouteGeometry) {
                        "FEED_SEGMENT_ROUTE_MISSING"
                    } else {
                        "FEED_SEGMENT_RANGE_INVALID"
                    },
                    message = "The selected feed trip segment could not be saved to the builder.",
                    details = mapOf("reason" to diagnosticMessage)
                ),
                details = remoteTrip.feedDetailRouteDiagnostics(
                    startIndex = startIndex,
                    endIndex = endIndex
                ) + mapOf(
                    "tripId" to remoteTrip.id.orEmpty(),
                    "operation" to "save_segment_to_builder",
                    "reason" to reason
                ),
                true
            )
            action(FeedTripDetailAction.ShowToast(feedbackMessage))
            return
        }
        // Writes back the snapshotted indices so state matches exactly what is sent to the
        // repository.
        updateState {
            copy(
                segmentStartStopIndex = startIndex,
                segmentEndStopIndex = endIndex
            )
        }

        // Runs the repository call off the main thread; runCatching turns a thrown error into a
        // failed result so it is reported and toasted rather than propagated.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addRemoteTripSegmentToActiveSession(
                    tripId = null,
                    trip = remoteTrip,
                    startStopIndex = startIndex,
                    endStopIndex = endIndex,
                    addedFrom = BuilderSessionItemAddedFrom.FEED
                )
            }
        }
        // Clears the saving flag and previous result on both success and failure, before any toast
        // is emitted.
        updateState {
            copy(
                isSavingSegment = false,
                segmentSaveResult = null
            )
        }

        result
            .onFailure { error ->
                reportFeedTripDetailFailure(
                    surface = FeedTripDetailDiagnosticsSurface.SaveSegmentToBuilder,
                    throwable = error,
                    details = remoteTrip.feedDetailRouteDiagnostics(
                        startIndex = startIndex,
                        endIndex = endIndex
                    ) + mapOf(
                        "tripId" to remoteTrip.id.orEmpty(),
                        "operation" to "save_segment_to_builder",
                        "startIndex" to startIndex.toString(),
                        "endIndex" to endIndex.toString()
                    ),
                    true
                )
                action(
                    FeedTripDetailAction.ShowToast(
                        feedPlanToastMessage(
                            error = error,
                            fallback = FeedMessage.SegmentAddFailed
                        )
                    )
                )
            }
            .onSuccess { session ->
                action(
                    FeedTripDetailAction.ShowToast(
                        FeedMessage.SegmentAddedToPlan(session.items.size)
                    )
                )
            }
    }
}
