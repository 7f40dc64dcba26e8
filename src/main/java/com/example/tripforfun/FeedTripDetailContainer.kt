/*
 * Runs the feed trip detail screen as a FlowMVI container: a store whose init reads the signed-in
 * user and then loads the public trip detail, and whose reducer is FeedTripDetailIntentReducer
 * built around this container. Handlers read the current state with withState, often into Ref
 * holders, call a repository on the IO dispatcher and write results back with updateState, while
 * toasts, Deleted and SocialChanged go out as actions. The like, save, recommend and
 * verified-visit toggles share one order: optimistic state and action, remote call, clear the
 * in-flight flag, then adopt the server data or roll back. Load, delete and builder failures go
 * through reportFeedTripDetailFailure, which throttles repeats per key and sends in a background
 * coroutine. Initial social data and a segment-selection request passed to the constructor wait in
 * fields until the first successful trip load uses them.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Context is used only to take its applicationContext for the default repositories. The two data
 * sources are nullable: with no trip source, loadTrip fails with MissingBaseUrl, and with no
 * diagnostics source, reportFeedTripDetailFailure returns at once. requestIdProvider is called
 * once per loadTrip, so by default each load sends a fresh random UUID.
 */
internal class FeedTripDetailContainer(
    context: Context,
    private val tripId: String,
    internal val authRepository: AuthRepository = AuthRepository(),
    private val serverTripDataSource: ServerTripRemoteDataSource? =
        createTripForFunServerTripDataSource(authRepository),
    internal val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val feedRepository: SharedFeedRepository = SharedFeedRepository(
        context = context.applicationContext,
        authRepository = authRepository,
    ),
    private val basketRepository: TripBasketRepository = TripBasketRepository(context.applicationContext),
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? =
        createTripForFunServerDiagnosticsDataSource(authRepository),
    initialSocial: FeedSocialDto? = null,
    initialSegmentSelection: Boolean = false,
) : Container<
    FeedTripDetailUiState,
    FeedTripDetailIntent,
    FeedTripDetailAction,
    > {
    // Social data to merge into the trip when it loads. loadTrip clears it only on success, so a
    // failed load leaves it pending for the next attempt.
    private var pendingInitialSocial: FeedSocialDto? = initialSocial
    // Read and reset to false by a successful loadTrip, so the segment selection opens at most
    // once per request. A failed load keeps it set.
    private var pendingInitialSegmentSelection: Boolean = initialSegmentSelection
    // Time in epoch milliseconds of the last report sent for each throttling key built in
    // reportFeedTripDetailFailure. A missing key counts as 0, so the first report for any key is
    // always sent.
    private val lastDiagnosticAtByKey = mutableMapOf<String, Long>()
    // The store starts from a default FeedTripDetailUiState, and every state change in this class
    // goes through it.
    override val store: Store<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        > = store(
        FeedTripDetailUiState(),
    ) {
        // The store name identifies it in logs, and debug mode is on only in debug builds.
        configure {
            name = "FeedTripDetailStore"
            debuggable = BuildConfig.DEBUG
        }

        // Any failure ends here: every busy flag is cleared and the load failure is shown, and
        // returning null swallows the exception, so the store keeps running after a failure.
        recover { ex -> recoverTripLoad(ex) }

        // loadSession runs to completion before loadTrip starts, so currentUserId is already in
        // state when the trip load begins.
        init {
            loadSession()
            loadTrip(this)
        }

        // The declared intents are dispatched by FeedTripDetailIntentReducer.
        reduce { intent -> FeedTripDetailIntentReducer(consume = true, container = this@FeedTripDetailContainer)(this, intent) }
    }

    // Any error while waiting for the session or reading the user id becomes null, so the state
    // then shows no signed-in user and the failure never reaches recover.
    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.loadSession() {
        // Both auth calls run on the IO dispatcher, and awaitSessionLoaded comes first so the id
        // is not read before the session is ready.
        val currentUserId = withContext(Dispatchers.IO) {
            runCatching {
                authRepository.awaitSessionLoaded()
                authRepository.getCurrentUserId()
            }.getOrNull()
        }
        updateState {
            copy(
                currentUserId = currentUserId,
            )
        }
    }

    // Selecting the POI that is already selected passes null, which turns a repeat tap into a
    // toggle. For example, with selectedPoiIndex 2, selectPoi(2) passes null and selectPoi(3)
    // passes 3.
    internal suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.selectPoi(index: Int?) {
        updateState {
            selectPoiState(index.takeUnless { it == selectedPoiIndex })
        }
    }

    // applyInitialSocialLoadedTrip fills hasLoadedTrip from the current state. If no trip has
    // loaded yet, the social data is also kept in pendingInitialSocial, so the later loadTrip
    // merges it into the fetched trip. The state is updated in both cases.
    internal suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.applyInitialSocial(social: FeedSocialDto) {
        // A mutable holder, so the withState block can hand a flag back to this method.
        val hasLoadedTrip = Ref.BooleanRef()
        withState {
            applyInitialSocialLoadedTrip(this, hasLoadedTrip)
        }
        // Held back so it can be applied again once the trip has loaded.
        if (!hasLoadedTrip.element) {
            pendingInitialSocial = social
        }
        updateState {
            applyInitialSocialUpdate(this, social)
        }
    }

    // Moves focus to the POI at this index without the deselect rule that selectPoi applies.
    internal suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.focusPoi(index: Int) {
        updateState {
            focusPoiState(index)
        }
    }

    // photoOpenUpdate builds the reducer from the photo key, and updateState applies it to the
    // current state.
    internal suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.openPoiPhoto(photoKey: String) {
        updateState(photoOpenUpdate(photoKey))
    }

    // Copies the current state out of withState into a local variable so callers can read several
    // fields after the block returns. Callers treat a null result as a reason to stop.
    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.snapshot(): FeedTripDetailUiState? {
        var value: FeedTripDetailUiState? = null
        withState {
            value = this
        }
        return value
    }



    // Takes the pipeline context as a plain argument, so it can be called without being an
    // extension receiver.
    internal suspend fun setGallerySheetState(
        context: PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>,
        sheetState: GallerySheetState,
    ) {
        context.updateState {
            withGallerySheetState(sheetState)
        }
    }

    // tripLoadStarted is applied before the network call, so the screen is in its loading state
    // for the whole request.
    internal suspend fun loadTrip(
        context: PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>,
    ) {
        context.updateState {
            tripLoadStarted()
        }
        // The fetch runs on IO and always yields a Result. A missing data source becomes a failure
        // here instead of an exception, so it goes down the same onFailure path as a network
        // error.
        val result = withContext(Dispatchers.IO) {
            val dataSource = serverTripDataSource
                ?: return@withContext Result.failure<RemoteTrip>(
                    TripForFunApiException(TripForFunApiClientError.MissingBaseUrl),
                )
            val requestId = requestIdProvider()
            dataSource.getPublicTripDetail(tripId, requestId).toKotlinResult()
        }
        result.fold(
            onSuccess = { remoteTrip ->
                val withInitialSocial = pendingInitialSocial?.let { initialSocial ->
                    pendingInitialSocial = null
                    // The pending social data is cleared as soon as it is merged, so later reloads
                    // do not apply it again.
                    remoteTrip.withInitialFeedSocial(initialSocial)
                } ?: remoteTrip
                val tripInfo = withInitialSocial.toTripInfo().let { info ->
                    info.copy(
                        pois = info.pois
                            .sortedBy { it.orderIndex }
                            .mapIndexed { index, poi -> poi.copy(orderIndex = index) },
                    )
                }
                val shouldOpenSegmentSelection = pendingInitialSegmentSelection
                pendingInitialSegmentSelection = false
                context.updateState {
                    // POIs are sorted by orderIndex and then renumbered from 0. For example,
                    // orderIndex 3, 1, 7 sorts to 1, 3, 7 and becomes 0, 1, 2. sortedBy is stable,
                    // so POIs with the same index keep their server order.
                    tripLoaded(
                        openSegmentSelection = shouldOpenSegmentSelection,
                        tripInfo = tripInfo,
                        remoteTrip = withInitialSocial,
                    )
                }
                // A segment can only be selected along at least two valid route points.
                if (shouldOpenSegmentSelection && tripInfo.trackPoints.count { it.hasValidCoordinates() } < 2) {
                    // The state already holds the loaded trip and the segment-selection request at
                    // this point. forceSend is left false, so repeats of this report within the
                    // throttle window are dropped.
                    context.reportFeedTripDetailFailure(
                        surface = FeedTripDetailDiagnosticsSurface.SaveSegmentToBuilder,
                        throwable = feedTripDetailProblemException(
                            code = "FEED_SEGMENT_ROUTE_MISSING",
                            failureCode = "Segment selection was opened for a feed trip without enough route geometry.",
                            diagnosticMetadata = mapOf("reason" to "missing_route_geometry_for_segment"),
                        ),
                        metadata = mapOf(
                            "tripId" to (withInitialSocial.id ?: ""),
                            "operation" to "open_segment_selection",
                            "reason" to "missing_route_geometry",
                        ),
                    )
                    // The toast follows the report, and both happen only when segment selection
                    // was requested for this load.
                    context.action(FeedTripDetailAction.ShowToast(FeedMessage.SegmentMissingRouteGeometry))
                }
            },
            onFailure = { error ->
                context.reportFeedTripDetailFailure(
                    surface = FeedTripDetailDiagnosticsSurface.Load,
                    throwable = error,
                    metadata = mapOf(
                        "tripId" to tripId,
                        "operation" to "load_trip_detail",
                    ),
                )
                context.updateState(loadTripFailedUpdate())
            },
        )
    }

    // Hiding the dialog skips every check. Showing it needs authentication first and then delete
    // rights, so a signed-out user gets the login toast even if canDelete would also be false.
    internal suspend fun setDeleteConfirmVisible(
        context: PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>,
        visible: Boolean,
    ) {
        // Both flags come from deleteConfirmAccess on the current state: first is whether the user
        // is authenticated, second is whether the user may delete.
        if (visible) {
            var canDelete = false
            var isAuthenticated = false
            context.withState {
                isAuthenticated = deleteConfirmAccess().first
                canDelete = deleteConfirmAccess().second
            }
            if (!isAuthenticated) {
                context.action(FeedTripDetailAction.ShowToast(FeedMessage.LoginRequiredToDeletePost))
                return
            }
            if (!canDelete) {
                context.action(FeedTripDetailAction.ShowToast(FeedMessage.OwnPostDeleteOnly))
                return
            }
        }
        // Runs only when hiding, or when showing has passed both checks.
        context.updateState {
            deleteConfirmVisibleState(visible)
        }
    }

    // deleteTripCanDelete fills the trip id and the permission flag from the state through the Ref
    // holders.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.deleteTrip() {
        val tripId = Ref.ObjectRef<String?>()
        val canDelete = Ref.BooleanRef()
        withState {
            deleteTripCanDelete(this, tripId, canDelete)
        }

        // The id is trimmed. A null or blank id ends the method silently, with no toast and no
        // request.
        val cleanTripId = tripId.element?.trim().orEmpty()
        if (cleanTripId.isBlank()) {
            return
        }
        if (!canDelete.element) {
            action(FeedTripDetailAction.ShowToast(FeedMessage.OwnPostDeleteOnly))
            return
        }

        // The deleting mark is set just before the remote unpublish, and the next updateState
        // clears it whatever the result.
        updateState { deleteTripMarkDeleting(this) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.unpublishRemoteTrip(cleanTripId)
        }
        updateState { deleteTripClearDeleting() }

        // On failure the report carries the trimmed id. This method does not change
        // showDeleteConfirm on this path.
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

        // The confirmation closes before the toast and the Deleted action are emitted.
        updateState { copy(showDeleteConfirm = false) }
        action(FeedTripDetailAction.ShowToast(FeedMessage.PostDeleted))
        action(FeedTripDetailAction.Deleted)
    }


    // toggleLikeSnapshot fills the current trip and the in-flight flag from state.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleLike() {
        val currentTrip = Ref.ObjectRef<RemoteTrip?>()
        val alreadyReacting = Ref.BooleanRef()
        withState(toggleLikeSnapshot(currentTrip, alreadyReacting))
        // isReactingLike is set with the optimistic update, so a second toggle is ignored until the
        // server replies.
        if (alreadyReacting.element) return

        // With no trip, or a trip whose trimmed id is blank, nothing changes and no request is
        // sent.
        val trip = currentTrip.element ?: return
        val cleanTripId = trip.id?.trim().orEmpty()
        if (cleanTripId.isBlank()) return

        // The optimistic count moves by one in the new direction and never drops below zero. For
        // example, 5 likes and not liked becomes 6 and liked; a count of 0 with liked true becomes
        // 0 and not liked, because -1 is clamped.
        val previousSocial = trip.feedSocialFromCompatibility()
        val nextLiked = !previousSocial.likedByCurrentUser
        val optimisticSocial = previousSocial.copy(
            likeCount = (previousSocial.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
            likedByCurrentUser = nextLiked
        )

        updateState(toggleLikeOptimistic(optimisticSocial))
        // Listeners get the optimistic social data at once, and again with the server or previous
        // data once the request ends.
        action(FeedTripDetailAction.SocialChanged(cleanTripId, optimisticSocial))

        // The repository call runs on IO and returns a Result, not an exception.
        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripLiked(
                tripId = cleanTripId,
                liked = nextLiked
            )
        }

        // Cleared before either branch, so success and failure both end with isReactingLike false.
        updateState(toggleLikeReset)
        // On success the server's social data replaces the optimistic guess, in the state and in a
        // second SocialChanged.
        result.onSuccess { serverSocial ->
            updateState(toggleLikeServerSocial(serverSocial))
            action(FeedTripDetailAction.SocialChanged(cleanTripId, serverSocial))
        }.onFailure {
            // On failure the social data captured before the toggle is restored and sent out
            // again, followed by the toast.
            updateState(toggleLikeRollback(previousSocial))
            action(FeedTripDetailAction.SocialChanged(cleanTripId, previousSocial))
            action(FeedTripDetailAction.ShowToast(FeedMessage.LikeUpdateFailed))
        }
    }


    // Flips the saved flag of the current trip: the state is updated optimistically first, then the
    // server result either replaces it or the previous social data is restored.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleSave() {
        val currentTrip = Ref.ObjectRef<RemoteTrip?>()
        val alreadyReacting = Ref.BooleanRef()

        // captureSaveState fills the trip and the save in-flight flag from state.
        withState(captureSaveState(currentTrip, alreadyReacting))

        // isReactingSave stays true from the optimistic update until the request returns, so toggles
        // arriving in between are dropped.
        if (alreadyReacting.element) return
        // Stops when there is no trip or its trimmed id is blank.
        val trip = currentTrip.element ?: return
        val cleanTripId = trip.id?.trim().orEmpty()
        if (cleanTripId.isBlank()) return

        // savedByCurrentUser decides the direction. saveCount goes up or down by one and is
        // clamped at zero, the same way as likes.
        val previousSocial = trip.feedSocialFromCompatibility()
        val nextSaved = !previousSocial.savedByCurrentUser

        // optimistic UI
        val optimisticSocial =
            previousSocial.copy(
                saveCount = (previousSocial.saveCount + if (nextSaved) 1 else -1).coerceAtLeast(0),
                savedByCurrentUser = nextSaved,
            )
        updateState(optimisticSaveUpdate(optimisticSocial))

        action(
            FeedTripDetailAction.SocialChanged(
                cleanTripId,
                optimisticSocial,
            ),
        )

        // Sends the new saved value for the trimmed id on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripSaved(cleanTripId, nextSaved)
        }

        // isReactingSave is cleared on both success and failure, before either branch runs.
        updateState(clearSaveReaction())

        // The Result is already known to be a success here, so getOrThrow cannot throw.
        if (result.isSuccess) {
            val serverSocial = result.getOrThrow()

            updateState(serverSaveUpdate(serverSocial))

            action(
                FeedTripDetailAction.SocialChanged(
                    cleanTripId,
                    serverSocial,
                ),
            )
        } else {
            // Restores the pre-toggle social data, so the state and listeners match the server
            // again.
            updateState(revertSaveUpdate(previousSocial))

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


    // captureRecommendState fills the trip and the recommend in-flight flag.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleRecommend() {
        val currentTrip = Ref.ObjectRef<RemoteTrip?>()
        val alreadyReacting = Ref.BooleanRef()
        withState(captureRecommendState(currentTrip, alreadyReacting))
        // Nothing is sent or changed while a recommend toggle is in flight.
        if (alreadyReacting.element) return
        val trip = currentTrip.element ?: return
        // The trimmed id must be non-blank; otherwise the method returns before any change.
        val tripId = trip.id?.trim()?.takeIf { it.isNotBlank() } ?: return
        val previousSocial = trip.feedSocialFromCompatibility()
        val nextRecommended = !previousSocial.recommendedByCurrentUser
        // recommendationCount moves by one toward the new value and is clamped at zero.
        val optimisticSocial = previousSocial.copy(
            recommendationCount = (previousSocial.recommendationCount + if (nextRecommended) 1 else -1)
                .coerceAtLeast(0),
            recommendedByCurrentUser = nextRecommended,
        )
        // The optimistic state and its SocialChanged go out before the request is sent.
        updateState(optimisticRecommendUpdate(optimisticSocial))
        action(FeedTripDetailAction.SocialChanged(tripId, optimisticSocial))

        // The new recommended value is sent for the trimmed id on IO.
        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripRecommended(tripId, nextRecommended)
        }
        // Clears the recommend in-flight flag before either branch, so both paths end with it
        // cleared.
        updateState(clearRecommendReaction())
        result.onSuccess { serverSocial ->
            updateState(serverRecommendUpdate(serverSocial))
            action(FeedTripDetailAction.SocialChanged(tripId, serverSocial))
        }.onFailure {
            // Roll back the optimistic update and tell the user
            updateState(revertRecommendUpdate(previousSocial))
            action(FeedTripDetailAction.SocialChanged(tripId, previousSocial))
            action(FeedTripDetailAction.ShowToast(FeedMessage.RecommendUpdateFailed))
        }
    }



    // Applies the toggle optimistically, saves it remotely and then either adopts the
    // server's social data or restores the previous one and shows a toast.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.toggleVerifiedVisit() {
        // captureVerifiedVisitState fills the trip and the in-flight flag from the current state.
        val currentTrip = Ref.ObjectRef<RemoteTrip?>()
        val alreadyReacting = Ref.BooleanRef()
        withState {
            captureVerifiedVisitState(this, currentTrip, alreadyReacting)
        }
        // A toggle already in flight, a missing trip or a blank trimmed id each end the method
        // with no change.
        if (alreadyReacting.element) return
        val trip = currentTrip.element ?: return
        val tripId = trip.id?.trim().orEmpty()
        if (tripId.isBlank()) return

        // verifiedVisitCount goes up or down by one toward the new flag and is clamped at zero.
        val previousSocial = trip.feedSocialFromCompatibility()
        val nextVerifiedByCurrentUser = !previousSocial.verifiedByCurrentUser
        val optimisticSocial = previousSocial.copy(
            verifiedVisitCount = (previousSocial.verifiedVisitCount + if (nextVerifiedByCurrentUser) 1 else -1)
                .coerceAtLeast(0),
            verifiedByCurrentUser = nextVerifiedByCurrentUser,
        )

        updateState { applyOptimisticSocial(this, optimisticSocial) }
        action(FeedTripDetailAction.SocialChanged(tripId, optimisticSocial))

        // The new verified-visit value is sent for the trimmed id on IO.
        val result = withContext(Dispatchers.IO) {
            feedRepository.setRemoteTripVerifiedVisit(tripId, nextVerifiedByCurrentUser)
        }
        // resetFeedTripDetailState runs before the result is examined, on both success and
        // failure.
        updateState { resetFeedTripDetailState(this) }

        result.fold(
            onSuccess = { social ->
                updateState { applyServerSocial(this, social) }
                action(FeedTripDetailAction.SocialChanged(tripId, social))
            },
            onFailure = {
                updateState { restorePreviousSocial(this, previousSocial) }
                action(FeedTripDetailAction.SocialChanged(tripId, previousSocial))
                action(FeedTripDetailAction.ShowToast(FeedMessage.VisitUpdateFailed))
            },
        )
    }


    // Loads the users who liked the current trip and pushes the result into state.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.showTripLikeUsers() {
        // The holder starts empty, so a state with no trip leaves element null and the method
        // returns.
        val trip = Ref.ObjectRef<RemoteTrip>()
        withState {
            trip.element = tripForLikeUsers()
        }
        val currentTrip = trip.element ?: return
        // A null or blank trimmed id returns before the sheet is opened.
        val cleanTripId = currentTrip.id?.trim() ?: ""
        if (cleanTripId.isBlank()) return
        // The sheet is opened before the request, so it is shown while the users load.
        updateState { openLikeUsersSheet(cleanTripId, currentTrip) }
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripLikeUsers(cleanTripId)
        }
        // The raw Result, success or failure, is handed to applyLikeUsersResult together with the
        // trip id.
        updateState { applyLikeUsersResult(cleanTripId, result) }
    }

    // Loads the comments of the current trip and reports the updated social counters.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.openComments() {
        // Uses the trip in the current state, and stops when there is none or its trimmed id is
        // blank.
        val trip = snapshot()?.remoteTrip ?: return
        val cleanTripId = trip.id?.trim() ?: ""
        if (cleanTripId.isBlank()) return
        // The sheet is opened for this trip before the first page is fetched.
        updateState(commentsSheetOpenUpdate(cleanTripId, trip))
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(cleanTripId)
        }
        // The state takes the Result either way, but listeners hear of new social counts only on
        // success.
        updateState(commentsLoadedUpdate(cleanTripId, result))
        result.getOrNull()?.let { page ->
            action(FeedTripDetailAction.SocialChanged(cleanTripId, page.social))
        }
    }


    // The trip id and cursor come from the open comments sheet, not from the loaded trip.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.loadMoreComments() {
        val currentState = snapshot() ?: return
        val sheetState = currentState.commentsSheet ?: return
        val cursor = sheetState.nextCursor?.trim().orEmpty()
        // A blank cursor means there is no further page. Either loading flag means a request is
        // already running, so a second one is not started.
        if (cursor.isBlank() || sheetState.isLoading || sheetState.isLoadingMore) {
            return
        }
        val tripId = sheetState.objectKey.objectId

        updateState {
            markLoadingMoreComments()
        }

        // Fetches the next page from the saved cursor on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            feedRepository.getRemoteTripComments(
                tripId = tripId,
                cursor = cursor,
            )
        }

        updateState {
            applyMoreCommentsResult(
                tripId = tripId,
                result = result,
            )
        }

        // Listeners get the page's social counts only when the page loads.
        result.getOrNull()?.let { commentPage ->
            action(FeedTripDetailAction.SocialChanged(tripId, commentPage.social))
        }
    }

    // Submitting needs an open comments sheet, and the comment goes to that sheet's object id.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.submitComment() {
        val currentState = snapshot() ?: return
        val sheetState = currentState.commentsSheet ?: return
        val tripId = sheetState.objectKey.objectId
        // The draft is trimmed before it is checked and sent. For example, "  hi " is sent as "hi"
        // and "   " counts as empty.
        val draft = sheetState.draft.trim()

        // The empty check comes first, so a blank draft gets the empty-state update even while
        // signed out or during another submit.
        if (draft.isBlank()) {
            updateState(submitCommentEmpty)
            return
        }
        // A submit already in flight makes this call a no-op.
        if (sheetState.isSubmitting) {
            return
        }
        // Signed-out users get a toast, and the draft is left as it is.
        if (currentState.currentUserId.isNullOrBlank()) {
            action(FeedTripDetailAction.ShowToast(FeedMessage.LoginRequiredToComment))
            return
        }

        // Marks the sheet as submitting before the request, which is what the isSubmitting check
        // above relies on.
        updateState(submitCommentSubmitting)

        val result = withContext(Dispatchers.IO) {
            feedRepository.createRemoteTripComment(
                tripId = tripId,
                body = draft,
            )
        }

        // The result is applied in both cases; only success sends its social counts to listeners.
        updateState(
            submitCommentResult(
                tripId = tripId,
                result = result,
            ),
        )

        result.onSuccess { social ->
            action(FeedTripDetailAction.SocialChanged(tripId, social.social))
        }
    }


    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.deleteComment(
        commentId: String
    ) {
        // A blank trimmed id, or no open comments sheet, ends the method with no change.
        val cleanId = commentId.trim()
        if (cleanId.isBlank()) {
            return
        }
        val sheet = snapshot()?.commentsSheet ?: return
        // A delete for this comment is already in flight
        if (cleanId in sheet.deletingCommentIds) {
            return
        }
        // The object id is taken before the request, so the result is applied to the sheet's
        // object as it was when the delete started.
        val objectId = sheet.objectKey.objectId
        // The id joins the deleting set, which the in-flight check above reads.
        updateState { deleteCommentMarkDeleting(this, cleanId) }

        val result = withContext(Dispatchers.IO) {
            feedRepository.deleteRemoteTripComment(cleanId)
        }
        // deleteCommentResultUpdate gets the whole Result plus the id, so it can settle the
        // deleting mark on failure too.
        updateState { deleteCommentResultUpdate(this, objectId, result, cleanId) }
        if (result.isSuccess) {
            action(FeedTripDetailAction.SocialChanged(objectId, result.getOrThrow().social))
        }
    }

    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.startSegmentSelection() {
        // computeSegmentBounds fills the total and valid track-point counts from the current
        // state.
        val pointCount = Ref.IntRef()
        val validCount = Ref.IntRef()
        withState {
            computeSegmentBounds(pointCount, validCount)
        }
        // Both checks are needed: five points with only one carrying valid coordinates still
        // shows the toast.
        if (pointCount.element < 1 || validCount.element < 2) {
            action(FeedTripDetailAction.ShowToast(FeedMessage.SegmentNotEnoughPoints))
            return
        }
        // The point-count holder itself is passed on to the state update.
        updateState { startSegmentSelection(pointCount) }
    }

    // Chooses which segment end, start or end, the next move acts on.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.selectSegmentHandle(
        handle: FeedTripSegmentHandle
    ) {
        updateState { selectSegmentHandleState(handle) }
    }

    // Leaves segment selection through cancelSegmentSelectionUpdate on the current state.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.cancelSegmentSelection() {
        updateState { cancelSegmentSelectionUpdate(this) }
    }

    // Marks the given handle as being dragged.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.beginSegmentHandleDrag(
        handle: FeedTripSegmentHandle
    ) {
        updateState { beginSegmentHandleDragUpdate(this, handle) }
    }

    // Ends the handle drag through endSegmentHandleDragState.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.endSegmentHandleDrag() {
        updateState { endSegmentHandleDragState() }
    }

    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.moveSegmentHandleToNearestPoint(
        lat: Double,
        lon: Double
    ) {
        // Defaults of an empty list and START apply if snapshotSegmentHandle leaves the holders
        // unset; the empty list then makes the method return.
        val points = Ref.ObjectRef<List<GeoPoint>>().apply { element = emptyList() }
        val activeHandle = Ref.ObjectRef<FeedTripSegmentHandle>().apply { element = FeedTripSegmentHandle.START }
        withState(snapshotSegmentHandle(points, activeHandle))
        // With fewer than two route points no segment can be moved, and the tap is ignored.
        if (points.element.size < 2) {
            return
        }
        // The tap coordinates map to the nearest route index. A null result ends the method
        // without a state change.
        val targetIndex = points.element.nearestRouteIndex(lat, lon) ?: return
        updateState(nearestSegmentHandleUpdate(points = points, handle = activeHandle, nearestIndex = targetIndex))
    }

    // The Ref holders are filled together from one state snapshot, so the trip, range and flags
    // all come from the same state.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.saveSelectedSegmentToBuilder() {
        val tripRef = Ref.ObjectRef<RemoteTrip>()
        val startRef = Ref.IntRef()
        val endRef = Ref.IntRef()
        val hasRouteGeometryRef = Ref.BooleanRef()
        val canSaveRef = Ref.BooleanRef()
        // Snapshot the selected trip and segment range from the current state. Route geometry is
        // part of canSave, so missing geometry always wins as the failure reason.
        withState {
            saveSelectedSegmentToBuilderCapture(this, tripRef, startRef, endRef, hasRouteGeometryRef, canSaveRef)
        }
        val trip: RemoteTrip? = tripRef.element
        val startIndex = startRef.element
        val endIndex = endRef.element
        val hasRouteGeometry = hasRouteGeometryRef.element
        val canSave = canSaveRef.element
        // With no trip in state the method stops silently, before any report or toast.
        val remoteTrip = trip ?: return
        val reason: String
        val diagnosticMessage: String
        val feedbackMessage: FeedMessage

        // When saving is not allowed, the reason, diagnostic text, toast and problem code all come
        // from hasRouteGeometry: false gives the missing-route variants, true gives the
        // invalid-range ones.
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
            // Passing true as forceSend skips the ten-minute throttle, so every refused save is
            // reported.
            reportFeedTripDetailFailure(
                surface = FeedTripDetailDiagnosticsSurface.SaveSegmentToBuilder,
                throwable = feedTripDetailProblemException(
                    code = if (!hasRouteGeometry) {
                        "FEED_SEGMENT_ROUTE_MISSING"
                    } else {
                        "FEED_SEGMENT_RANGE_INVALID"
                    },
                    failureCode = "The selected feed trip segment could not be saved to the builder.",
                    diagnosticMetadata = mapOf("reason" to diagnosticMessage)
                ),
                metadata = remoteTrip.feedDetailRouteDiagnostics(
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
        // The chosen start and end are written to state before the basket call begins.
        updateState {
            saveSelectedSegmentToBuilderApply(startRef, endRef)
        }

        // runCatching turns any exception from the repository into a failed Result. A null session
        // id leaves the choice of session to the repository.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addRemoteTripSegmentToActiveSession(
                    activeSessionId = null,
                    trip = remoteTrip,
                    startIndex = startIndex,
                    endIndex = endIndex,
                    addedFrom = BuilderSessionItemAddedFrom.FEED
                )
            }
        }
        // This update runs on both success and failure, before the result is examined.
        updateState {
            saveSelectedSegmentToBuilderState()
        }

        // On failure a forced report carries the route diagnostics and the indexes, and
        // feedPlanToastMessage picks the toast with SegmentAddFailed as its fallback. On success
        // the toast shows how many items the returned session holds.
        result
            .onFailure { error ->
                reportFeedTripDetailFailure(
                    surface = FeedTripDetailDiagnosticsSurface.SaveSegmentToBuilder,
                    throwable = error,
                    metadata = remoteTrip.feedDetailRouteDiagnostics(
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
                            throwable = error,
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


    // The POI at this index is read through the Ref holders. The trip and the saving flag are read
    // from the same state snapshot.
    internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.savePoiToBuilder(
        index: Int
    ) {
        // Read the trip, the POI at the given index and the saving flag from the current state.
        val trip = Ref.ObjectRef<RemoteTrip>()
        val poi = Ref.ObjectRef<PoiPoint>()
        val alreadySaving = Ref.BooleanRef()
        withState {
            savePoiToBuilderCapture(this, trip, poi, index, alreadySaving)
        }
        // A save already running makes this call a no-op.
        if (alreadySaving.element) return

        val tripSnapshot: RemoteTrip = trip.element
            ?: return

        val poiSnapshot: PoiPoint? = poi.element

        // A missing POI and a POI without valid coordinates get the same problem code and toast,
        // but a different reason: missing_poi or missing_location.
        if (poiSnapshot == null || !poiSnapshot.hasValidCoordinates()) {
            val diagnosticMessage = "missing_poi_coordinate"
            val missingReason = if (poiSnapshot == null) "missing_poi" else "missing_location"

            // Forced, so this report skips the throttle. feedPoiDiagnosticMetadata is called on
            // the possibly null POI.
            reportFeedTripDetailFailure(
                FeedTripDetailDiagnosticsSurface.SavePoiToBuilder,
                feedTripDetailProblemException(
                    "FEED_POI_LOCATION_MISSING",
                    "The selected feed POI could not be saved to the builder because its coordinates are missing.",
                    mapOf("reason" to diagnosticMessage)
                ),
                tripSnapshot.feedDetailRouteDiagnostics() +
                    poiSnapshot.feedPoiDiagnosticMetadata(index) +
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

        // Sets the saving flag and clears any earlier error before the request, so the
        // alreadySaving check above sees it.
        updateState { copy(isSavingPoiToBuilder = true, errorMessage = null) }

        // The session id is passed as null, and runCatching turns any exception into a failed
        // Result.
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

        // The saving flag is cleared before the result is examined, so it clears on both paths.
        updateState { savePoiToBuilderClearSaving() }

        saveResult
            .onSuccess { session ->
                action(FeedTripDetailAction.ShowToast(FeedMessage.PoiAddedToPlan(session.items.size)))
            }
            .onFailure { throwable ->
                reportFeedTripDetailFailure(
                    FeedTripDetailDiagnosticsSurface.SavePoiToBuilder,
                    throwable,
                    tripSnapshot.feedDetailRouteDiagnostics() +
                        poiSnapshot.feedPoiDiagnosticMetadata(index) +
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

    // saveToBuilderFlags returns the trip, whether it has route geometry and whether it may be
    // saved, copied out of the state block.
    internal suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.saveToBuilder() {
        var trip: RemoteTrip? = null
        var hasRouteGeometry = false
        var canSave = false
        // Read the trip and whether it may be saved from the current state
        withState {
            val flags = saveToBuilderFlags()
            trip = flags.first
            hasRouteGeometry = flags.second
            canSave = flags.third
        }
        // With no trip in state nothing happens.
        val remoteTrip = trip ?: return

        // Only missing geometry is reported and shown. When saving is refused while geometry is
        // present, the method returns silently.
        if (!canSave) {
            if (!hasRouteGeometry) {
                val diagnosticMessage = "missing_route_geometry"
                reportFeedTripDetailFailure(
                    FeedTripDetailDiagnosticsSurface.SaveToBuilder,
                    feedTripDetailProblemException(
                        code = "FEED_TRIP_ROUTE_MISSING",
                        failureCode = "The feed trip could not be saved to the builder because route geometry is missing.",
                        diagnosticMetadata = mapOf("reason" to diagnosticMessage),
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

        // The started state is set before the basket call and reset right after it, whatever the
        // result.
        updateState { saveToBuilderStartedState() }
        // Adds the whole trip to the builder session on IO, with any exception turned into a
        // failed Result.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addRemoteTripToActiveSession(
                    activeSessionId = null,
                    trip = remoteTrip,
                    addedFrom = BuilderSessionItemAddedFrom.FEED,
                )
            }
        }
        updateState { saveToBuilderResetState() }
        // On success the toast shows the session's item count. On failure a forced report goes out
        // and the toast comes from the error, with RouteAddFailed as its fallback.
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


    // Sends each distinct failure (surface, error class, message, operation) at most once every
    // ten minutes unless forced; the report itself runs on the IO dispatcher.
    internal fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.reportFeedTripDetailFailure(
        surface: FeedTripDetailDiagnosticsSurface,
        throwable: Throwable? = null,
        metadata: Map<String, String> = emptyMap(),
        forceSend: Boolean = false,
    ) {
        // Without a diagnostics data source the call does nothing at all, and the timestamp map is
        // left unchanged.
        val dataSource = diagnosticsDataSource ?: return
        // The same timestamp is used for throttling, for the occurredAtEpochMs metadata and for
        // the send.
        val now = System.currentTimeMillis()
        val problem = throwable?.tripForFunDiagnosticProblemOrNull()
        val typedError = throwable?.tripForFunApiClientErrorOrNull()
        // errorClass prefers the problem code, then the typed API error kind, then the exception's
        // simple class name. "Unknown" is used only when no throwable is given.
        val errorClass = problem?.code ?: typedError?.let(TripForFunApiClientError::diagnosticKind) ?: throwable?.javaClass?.simpleName ?: "Unknown"
        // The message takes the first available summary in the same order, cut to 180 characters.
        // It is empty when there is no throwable.
        val errorMessage = problem?.safeSummary()?.take(180) ?: typedError?.safeDiagnosticSummary()?.take(180) ?: throwable?.safeTripForFunDiagnosticSummary()?.take(180).orEmpty()
        // Two reports share a key when the surface category, error class, message and operation
        // all match. Other metadata is ignored.
        val key = listOf(surface.category, errorClass, errorMessage, metadata["operation"].orEmpty()).joinToString("|")
        val lastDiagnosticAt = lastDiagnosticAtByKey[key] ?: 0L
        // For example, with a key last sent at 0 ms, a report at 300_000 ms is dropped and one at
        // 660_000 ms is sent. A forced send always goes out and still resets the timestamp.
        if (!forceSend && now - lastDiagnosticAt < 600_000L) {
            return
        }
        // The timestamp is recorded before the send runs, so a send that fails still counts toward
        // the throttle.
        lastDiagnosticAtByKey[key] = now
        // Launched in the pipeline's scope on IO, so the caller does not wait for the send. The
        // flow and time entries are added to the caller's metadata and override any keys of the
        // same name.
        launch(Dispatchers.IO) {
            // Any failure of the send is swallowed, so reporting never reaches the pipeline.
            reportFeedTripDetailFailureLambda(
                metadata = metadata + mapOf(
                    "flow" to "feed_trip_detail",
                    "occurredAtEpochMs" to now.toString(),
                ),
                throwable = throwable,
                surface = surface,
                errorClass = errorClass,
                errorMessage = errorMessage,
                dataSource = dataSource,
                now = now,
                container = this@FeedTripDetailContainer,
            )
        }
    }
}
