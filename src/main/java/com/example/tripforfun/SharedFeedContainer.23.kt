package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private var allTrips: List<RemoteTripSummary>,
    private val serverTripDataSource: ServerTripRemoteDataSource?,
    private val basketRepository: TripBasketRepository,
    private val requestIdProvider: () -> String,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    private suspend fun PipelineContext<
            SharedFeedUiState,
            SharedFeedIntent,
            SharedFeedAction,
            >.applyTripSocial(
        tripId: String,
        social: FeedSocialDto,
    ) {
        // Blank or whitespace-only ids are dropped.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        updateTripSocialState(cleanTripId, social)
    }

    private suspend fun PipelineContext<
            SharedFeedUiState,
            SharedFeedIntent,
            SharedFeedAction,
            >.saveToBuilder(
        tripId: String,
    ) {
        // Ids not in allTrips are ignored without any state change.
        val summary = allTrips.firstOrNull { it.id == tripId } ?: return
        var alreadySaving = false
        // Only a running save for this same trip blocks a new one; a save for another trip does
        // not.
        withState { alreadySaving = this.tripId == tripId && isSaving }
        // A save for this trip is already running.
        if (alreadySaving) return

        updateState {
            copy(
                tripId = tripId,
                isSaving = true,
                isSaved = false,
            )
        }

        var targetRemoteTrip: RemoteTrip? = null
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // A missing data source becomes an ordinary failure, so the user still gets the
                // failure toast.
                val dataSource = serverTripDataSource
                    ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
                val detailResponse = when (
                    val detail = dataSource.getPublicTripDetail(
                        tripId = summary.id,
                        requestId = requestIdProvider(),
                    )
                ) {
                    is TripForFunApiResult.Success -> detail.data
                    is TripForFunApiResult.Failure -> throw TripForFunApiException(detail.error)
                }
                // Set before the basket write, so a failure while adding still reports route
                // diagnostics; it stays null when the detail fetch itself failed.
                targetRemoteTrip = detailResponse
                basketRepository.addRemoteTripToActiveSession(
                    context = null,
                    remoteTrip = detailResponse,
                    addedFrom = BuilderSessionItemAddedFrom.FEED,
                )
            }
        }

        // isSaving is cleared on both success and failure, before the toast is sent.
        updateState { copy(tripId = tripId, isSaving = false) }

        if (result.isFailure) {
            val error = result.exceptionOrNull()
            reportFeedFailure(
                surface = FeedDiagnosticsSurface.TripDetail,
                throwable = error,
                context = feedSaveRouteDiagnostics(targetRemoteTrip) + mapOf(
                    "tripId" to tripId,
                    "operation" to "save_to_builder",
                ),
                markCurrentTripFailed = true,
            )
            action(SharedFeedAction.ShowToast(feedPlanToastMessage(error, FeedMessage.TripAddFailed)))
        } else {
            val snapshot = result.getOrThrow()
            // The count is the number of items in the returned snapshot after the add, not a count
            // of one.
            action(SharedFeedAction.ShowToast(FeedMessage.TripAddedToBasket(snapshot.items.size)))
        }
    }

}
