package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class FeedTripDetailContainer(
    private val tripId: String,
    private val routePlanner: RoutePlanner?,
    private val shareCardGenerator: ShareCardGenerator?,
    private val feedTripDetailSession: FeedTripDetailSession,
    private val currentUserId: String?,
    private val toastMessageProvider: ((FeedMessage) -> String?)?,
    requestIdProvider: () -> String,
    private val serverTripDataSource: ServerTripRemoteDataSource?,
    private val serverAuthSession: ServerAuthSession,
    private val diagnosticsReporter: DiagnosticsReporter = LoggingDiagnosticsReporter,
    private val feedTripRemoteDataSource: ServerFeedTripRemoteDataSource? = null,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    private var pendingInitialSocial: FeedSocialDto? = null
    private var pendingInitialSegmentSelection: Boolean = false

    internal val requestIdProvider: () -> String = requestIdProvider

    suspend fun setGallerySheetState(
        context: PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>,
        sheetState: GallerySheetState,
    ) {
        context.updateState {
            gallerySheetUpdate(sheetState)
        }
    }

    suspend fun loadTrip(
        context: PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>,
    ) {
        context.updateState {
            loadTripLoadingUpdate()
        }
        // A missing data source is turned into a MissingBaseUrl failure, so it is reported and
        // shown like any failed request.
        val result = withContext(Dispatchers.IO) {
            val dataSource = serverTripDataSource
                ?: return@withContext Result.failure<RemoteTrip>(
                    TripForFunApiException(TripForFunApiClientError.MissingBaseUrl),
                )
            val requestId = requestIdProvider()
            dataSource.getPublicTripDetail(tripId, requestId).toKotlinResult()
        }
        // POIs are sorted by their order field and renumbered from zero, so orders 5, 2, 9 become
        // 0, 1, 2 in that sorted sequence; equal orders keep their server order because sortedBy
        // is stable.
        result.fold(
            onSuccess = { remoteTrip ->
                val withInitialSocial = pendingInitialSocial?.let { initialSocial ->
                    pendingInitialSocial = null
                    // The pending social data is applied to one successful load only and is
                    // cleared even when merging returns null, in which case the trip is used as
                    // loaded.
                    withInitialFeedSocial(remoteTrip, initialSocial) ?: remoteTrip
                } ?: remoteTrip
                val tripInfo = withInitialSocial.toTripInfo().let { info ->
                    info.copy(
                        pois = info.pois
                            .sortedBy { it.order }
                            .mapIndexed { index, poi -> poi.copy(order = index) },
                    )
                }
                val shouldOpenSegmentSelection = pendingInitialSegmentSelection
                pendingInitialSegmentSelection = false
                context.updateState {
                    // The segment-selection flag was read and cleared above, so it opens at most
                    // once, and only after a successful load.
                    loadTripSuccessUpdate(
                        shouldOpenSegmentSelection = shouldOpenSegmentSelection,
                        tripInfo = tripInfo,
                        remoteTrip = withInitialSocial,
                    )
                }
                // A segment can only be selected along at least two valid route points.
                if (shouldOpenSegmentSelection && tripInfo.trackPoints.count { it.hasValidCoordinates() } < 2) {
                    // A trip without an id is reported with an empty tripId.
                    reportFeedTripDetailFailure(
                        context = context,
                        surface = FeedTripDetailDiagnosticsSurface.SaveSegmentToBuilder,
                        error = feedTripDetailProblemException(
                            code = "FEED_SEGMENT_ROUTE_MISSING",
                            message = "Segment selection was opened for a feed trip without enough route geometry.",
                            extras = mapOf("reason" to "missing_route_geometry_for_segment"),
                        ),
                        extras = mapOf(
                            "tripId" to (withInitialSocial.id ?: ""),
                            "operation" to "open_segment_selection",
                            "reason" to "missing_route_geometry",
                        ),
                    )
                    context.action(FeedTripDetailAction.ShowToast(FeedMessage.SegmentMissingRouteGeometry))
                }
            },
            onFailure = { error ->
                reportFeedTripDetailFailure(
                    context = context,
                    surface = FeedTripDetailDiagnosticsSurface.Load,
                    error = error,
                    extras = mapOf(
                        "tripId" to tripId,
                        "operation" to "load_trip_detail",
                    ),
                )
                context.updateState {
                    loadTripFailureUpdate()
                }
            },
        )
    }

    suspend fun setDeleteConfirmVisible(
        context: PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>,
        visible: Boolean,
    ) {
        // Only opening the dialog is gated; hiding it always goes through.
        if (visible) {
            var canDelete = false
            var isAuthenticated = false
            // The two flags are copied out so the toasts are sent outside the state block.
            context.withState {
                isAuthenticated = this.isAuthenticated
                canDelete = this.canDelete
            }
            // Login is checked before ownership, so a signed-out user gets the login message.
            if (!isAuthenticated) {
                context.action(FeedTripDetailAction.ShowToast(FeedMessage.LoginRequiredToDeletePost))
                return
            }
            if (!canDelete) {
                context.action(FeedTripDetailAction.ShowToast(FeedMessage.OwnPostDeleteOnly))
                return
            }
        }
        context.updateState {
            deleteConfirmUpdate(visible)
        }
    }

}
