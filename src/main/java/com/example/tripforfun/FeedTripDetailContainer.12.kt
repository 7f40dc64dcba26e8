package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class FeedTripDetailContainer(
    private val basketRepository: TripBasketRepository
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.savePoiToBuilder(
        index: Int
    ) {
        // Read the trip, the POI at the given index and the saving flag from the current state.
        var trip: RemoteTrip? = null
        var poi: PoiPoint? = null
        var alreadySaving = false
        // Values are copied out of the state so later steps work on this snapshot even if the
        // state changes during the save.
        withState {
            trip = this.trip
            poi = this.trip?.pois?.getOrNull(index)
            alreadySaving = isSavingPoiToBuilder
        }
        // Ignores repeated taps while a save is still running, so the same POI is not added twice.
        if (alreadySaving) return

        // With no trip loaded, nothing is reported and no toast is shown.
        val tripSnapshot = trip
            ?: return

        val poiSnapshot = poi

        if (poiSnapshot == null || !poiSnapshot.hasValidCoordinates()) {
            val diagnosticMessage = "missing_poi_coordinate"
            // Both cases share one diagnostic message; "reason" tells an out-of-range index (null
            // POI) apart from a POI with invalid coordinates.
            val missingReason = if (poiSnapshot == null) "missing_poi" else "missing_location"

            reportFeedTripDetailFailure(
                FeedTripDetailDiagnosticsSurface.SavePoiToBuilder,
                feedTripDetailProblemException(
                    "FEED_POI_LOCATION_MISSING",
                    "The selected feed POI could not be saved to the builder because its coordinates are missing.",
                    mapOf("reason" to diagnosticMessage)
                ),
                feedDetailRouteDiagnostics(tripSnapshot) +
                    feedPoiDiagnosticMetadata(poiSnapshot, index) +
                    mapOf(
                        "tripId" to (tripSnapshot.id ?: ""),
                        "operation" to "save_poi_to_builder",
                        "reason" to missingReason
                    ),
                true
            )

            action(FeedTripDetailAction.ShowToast(FeedMessage.PoiMissingCoordinate))
            return
        }

        // Also clears any pending toast before the save starts.
        updateState { copy(isSavingPoiToBuilder = true, toastMessage = null) }

        val saveResult = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addRemoteTripPoiToActiveSession(
                    null,
                    tripSnapshot,
                    poiSnapshot,
                    BuilderSessionItemAddedFrom.FEED
                )
            }
        }

        // Cleared before handling the result so the flag resets on success and failure alike;
        // runCatching means the call never throws past here.
        updateState { copy(isSavingPoiToBuilder = false) }

        saveResult
            .onSuccess { session ->
                action(FeedTripDetailAction.ShowToast(FeedMessage.PoiAddedToPlan(session.items.size)))
            }
            .onFailure { throwable ->
                reportFeedTripDetailFailure(
                    FeedTripDetailDiagnosticsSurface.SavePoiToBuilder,
                    throwable,
                    feedDetailRouteDiagnostics(tripSnapshot) +
                        feedPoiDiagnosticMetadata(poiSnapshot, index) +
                        mapOf(
                            "tripId" to (tripSnapshot.id ?: ""),
                            "operation" to "save_poi_to_builder"
                        ),
                    true
                )

                action(
                    FeedTripDetailAction.ShowToast(
                        feedPlanToastMessage(throwable, FeedMessage.PoiAddFailed)
                    )
                )
            }
    }

}
