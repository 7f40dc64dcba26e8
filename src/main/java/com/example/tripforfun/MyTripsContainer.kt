/*
 * Drives the My Trips screen: a FlowMVI store holds the list of trips and saved places, along with
 * preferences, sync status and in-flight markers. The initial state comes from stored preferences,
 * and `loadTrips` runs when the store starts. Intents are routed through `reduceIntent` to the
 * handler functions below. Each handler does its database, repository or file work on
 * `Dispatchers.IO`, usually inside `runCatching`, then updates state and emits toast or share
 * actions. Most handlers that change data end by calling `loadTrips`, so the screen is rebuilt
 * from the database. Sets of busy ids in the state stop the same place or trip from being
 * submitted twice while a request is running.
 */
package com.example.tripforfun

import android.content.Context
import android.content.Intent
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Every default argument is built from the application context. The default `tripsRepository` and
 * `localUserDataOwnerGuard` reuse the `db` parameter, so a database passed in also reaches those
 * two defaults. The default `basketRepository`, `myPlacesRepository` and
 * `userDataSyncLocalRepository` are built from the context alone.
 */
internal class MyTripsContainer(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val authRepository: AuthRepository = AuthRepository(),
    private val basketRepository: TripBasketRepository = TripBasketRepository(context.applicationContext),
    private val myPlacesRepository: MyPlacesRepository = MyPlacesRepository(context.applicationContext),
    private val tripsRepository: MyTripsRepository = MyTripsRepository(
        dataSource = RoomMyTripsDataSource(db)
    ),
    private val userDataSyncLocalRepository: UserDataSyncLocalRepository = UserDataSyncLocalRepository(
        context.applicationContext
    ),
    private val localUserDataOwnerGuard: LocalUserDataOwnerGuard = LocalUserDataOwnerGuard(
        context = context.applicationContext,
        db = db
    )
) : Container<MyTripsUiState, MyTripsIntent, MyTripsAction> {

    /**
     * Held as the application context so that the preference writes, sync scheduling, share export
     * and service stop below never keep the context passed to the constructor.
     */
    private val appContext = context.applicationContext

    /**
     * The selected tab and the auto-name flag are read from preferences when the container is
     * constructed, before any intent runs.
     */
    override val store = store(
        MyTripsUiState(
            selectedTab = readMyTripsPreferredTab(appContext),
            autoNameEnabled = readMyTripsAutoNameEnabled(appContext)
        )
    ) {
        configure {
            debuggable = BuildConfig.DEBUG
            name = "MyTripsStore"
        }

        // Any exception that escapes a handler resets the state through `recoverState` and is
        // shown as a toast. Returning null marks the exception as handled, so the store keeps
        // running.
        recover { error ->
            updateState(recoverState())
            action(MyTripsAction.ShowToast(error.userMessage))
            null
        }

        // Fills the screen as soon as the store starts. No intent is needed for the first load.
        init {
            loadTrips()
        }

        // `consume = true` means each intent stops at this reducer.
        reduce { intent -> reduceIntent(this, intent, consume = true) }
    }

    /**
     * Sets the loading flag, then gathers trips and places on IO. If local data belongs to another
     * owner, the lists come back empty but the access result is still stored. On failure, only the
     * loading flag and `dbError` change, so the previous trips and places stay on screen.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.loadTrips() {
        updateState { copy(isLoading = true, dbError = null) }
        val loadResult = withContext(Dispatchers.IO) {
            runCatching {
                authRepository.awaitSessionLoaded()
                val access = localUserDataOwnerGuard.evaluate(authRepository.getCurrentUserId())
                // Returning the access result along with the empty lists lets the state record why
                // nothing is shown.
                if (!access.canReadLocalData) {
                    return@runCatching Triple(
                        emptyList<MyTripCardUi>(),
                        emptyList<MyPlaceCardUi>(),
                        access
                    )
                }
                val localTrips = tripsRepository.loadTripCards().map { trip ->
                    trip.copy(
                        privateBackupStatus = resolveTripPrivateBackupStatus(trip.trip)
                    )
                }
                // A place published on its own counts as "synced" and never looks up a trip. Any
                // other place borrows the sync state of the trip named by `publishedTripId`, if
                // that trip exists.
                val localPlaces = myPlacesRepository.getAll().map { place ->
                    val linkedTrip = place.publishedTripId
                        ?.takeIf { !place.isPublishedStandalonePlace() }
                        ?.let { publishedTripId -> db.tripDao().getTripById(publishedTripId) }
                    val syncState = when {
                        place.isPublishedStandalonePlace() -> "synced"
                        else -> linkedTrip?.syncState
                    }
                    // A recognised persisted error code wins. If `fromPersistedCode` yields null
                    // but the linked trip is "failed", the code becomes `Unknown`. For example,
                    // `syncError` null with state "failed" gives `Unknown`, while state "synced"
                    // gives null.
                    val syncFailureCode = TripSyncFailure
                        .fromPersistedCode(linkedTrip?.syncError)
                        ?: linkedTrip
                            ?.takeIf { it.syncState == "failed" }
                            ?.let { TripSyncFailure.Unknown }
                    MyPlaceCardUi(place, syncState, syncFailureCode)
                }
                Triple(localTrips, localPlaces, access)
            }
        }
        if (loadResult.isFailure) {
            updateState {
                copy(
                    isLoading = false,
                    dbError = loadTripsFailedState()
                )
            }
            return
        }
        val (trips, places, localUserAccess) = loadResult.getOrThrow()

        // This call is outside `runCatching`, so an exception here goes to the `recover` block
        // instead of becoming `dbError`.
        val syncSummary = withContext(Dispatchers.IO) {
            userDataSyncLocalRepository.refreshLocalStatus()
        }
        updateState {
            copy(
                isLoading = false,
                dbError = null,
                localDataAccess = localUserAccess,
                trips = trips,
                places = places,
                userSyncSummary = syncSummary
            )
        }
    }

    /**
     * The order of checks matters. An active trip or a POI_ONLY trip is NOT_READY. Any failed
     * artifact, outstanding operation or POI state means FAILED. A missing artifact means PENDING.
     * SYNCED needs all three parts clean. For example, a synced artifact with one outstanding
     * "queued" operation stays PENDING, while no POI states at all still allows SYNCED.
     */
    private suspend fun resolveTripPrivateBackupStatus(
        trip: Trip
    ): MyTripPrivateBackupStatus {
        if (trip.status == "active" || trip.displayMode == "POI_ONLY") {
            return MyTripPrivateBackupStatus.NOT_READY
        }

        val entityType = "TRIP".lowercase(Locale.US)
        val artifactEntityType = "TRIP_ROUTE_ARTIFACT".lowercase(Locale.US)
        // The colon in the prefix queried below means that trip "12" matches "12:a" but not
        // "123:a".
        val poiEntityType = "TRIP_POI".lowercase(Locale.US)
        val artifact = db.tripRouteArtifactDao().getByTripId(trip.tripId)
        // Trip rows and route-artifact rows are both keyed by the trip id, so their outstanding
        // operations are joined into one list.
        val outstandingOperations = db.userSyncOperationDao().getOutstandingForEntity(
            entityType = entityType,
            entityId = trip.tripId
        ) + db.userSyncOperationDao().getOutstandingForEntity(
            entityType = artifactEntityType,
            entityId = trip.tripId
        )
        // POI entity ids are prefixed with the owning trip id.
        val poiStates = db.userSyncEntityStateDao().getByEntityTypeAndEntityIdPrefix(
            entityType = poiEntityType,
            entityIdPrefix = "${trip.tripId}:"
        )

        return when {
            artifact?.syncState == "failed" -> MyTripPrivateBackupStatus.FAILED
            outstandingOperations.any { it.state == "failed" } -> MyTripPrivateBackupStatus.FAILED
            poiStates.any { it.syncState == "failed" } -> MyTripPrivateBackupStatus.FAILED
            artifact == null -> MyTripPrivateBackupStatus.PENDING
            artifact.syncState == "synced" &&
                outstandingOperations.isEmpty() &&
                poiStates.all { it.syncState == "synced" } -> MyTripPrivateBackupStatus.SYNCED
            else -> MyTripPrivateBackupStatus.PENDING
        }
    }

    /**
     * The preference is written before the state changes, so a later store built by the
     * constructor starts with the same value.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.updateAutoName(
        enabled: Boolean
    ) {
        writeMyTripsAutoNameEnabled(appContext, enabled)
        updateState { copy(autoNameEnabled = enabled) }
    }

    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.selectTab(
        tab: MyTripsContentTab
    ) {
        // Persisted first, because the constructor reads this preference for the initial
        // `selectedTab`.
        writeMyTripsPreferredTab(appContext, tab)
        updateState { copy(selectedTab = tab) }
    }

    /**
     * Does nothing while a load or another sync is running. The check is copied out of `withState`
     * into a local, and the sync flag is set before any IO starts.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.syncNow() {
        var alreadySyncing = false
        withState { alreadySyncing = isLoading || isSyncingUserData }
        if (alreadySyncing) return
        updateState { markSyncing(this) }

        val syncResult = withContext(Dispatchers.IO) {
            runCatching {
                authRepository.awaitSessionLoaded()
                val currentUserId = authRepository.getCurrentUserId()
                // A missing or blank user id is raised as USER_SYNC_AUTH_REQUIRED. The failure
                // branch below turns that code into the sign-in toast.
                if (currentUserId.isNullOrBlank()) {
                    throw tripForFunProblemException(
                        code = "USER_SYNC_AUTH_REQUIRED",
                        source = "user_sync",
                        title = "Authentication is required.",
                        detail = "The user must be signed in before private user data can be synchronized.",
                        retryable = false
                    )
                }

                val backendResult = userDataSyncLocalRepository.syncPendingUserData(
                    manual = true
                )
                // Background sync is requested before the failure is thrown, so retryable failures
                // are still scheduled even though this call reports an error.
                if (backendResult.retryableFailures > 0) {
                    TripSyncScheduler.requestImmediateSync(appContext)
                }
                if (backendResult.hasFailures) {
                    val status = backendResult.summary.status
                    // When the summary carries no error code, USER_SYNC_FAILED is used, and that
                    // code falls through to the generic `SyncFailed` toast.
                    val failureCode = status.lastErrorCode ?: "USER_SYNC_FAILED"
                    throw tripForFunProblemException(
                        code = failureCode,
                        source = "user_sync",
                        title = "Private user data sync failed.",
                        detail = status.lastErrorMessage
                            ?: "Private user data could not be synchronized with the server.",
                        retryable = backendResult.retryableFailures > 0
                    )
                }
                backendResult.summary
            }
        }

        // On failure, the local summary and the owner access are read again before the error is
        // stored, because the attempted sync may have changed both. A missing problem code is
        // stored as an empty string.
        if (syncResult.isFailure) {
            val problemCode = syncResult.exceptionOrNull()?.tripForFunDiagnosticProblemOrNull()?.code
            val localSummary = withContext(Dispatchers.IO) {
                userDataSyncLocalRepository.refreshLocalStatus()
            }
            val localUserAccess = withContext(Dispatchers.IO) {
                authRepository.awaitSessionLoaded()
                localUserDataOwnerGuard.evaluate(authRepository.getCurrentUserId())
            }
            updateState { withSyncError(problemCode.orEmpty(), localSummary, localUserAccess) }
            action(
                MyTripsAction.ShowToast(
                    when (problemCode) {
                        "USER_SYNC_AUTH_REQUIRED" -> MyTripsMessage.SyncNeedsSignIn
                        "USER_SYNC_LOCAL_OWNER_MISMATCH" ->
                            MyTripsMessage.SyncBlockedForAccount
                        else -> MyTripsMessage.SyncFailed
                    }
                )
            )
        } else {
            val summary = syncResult.getOrThrow()
            // Receives the whole `Result`, which is known to be a success here.
            updateState { withSyncSummary(syncResult) }
            // This runs after isSyncingUserData is cleared, and the toast is sent only once the
            // reload finishes.
            loadTrips()
            // `isUpToDate` on the summary returned by sync chooses between the two success
            // messages.
            action(
                MyTripsAction.ShowToast(
                    if (summary.isUpToDate) {
                        MyTripsMessage.SyncUpToDate
                    } else {
                        MyTripsMessage.SyncPrepared
                    }
                )
            )
        }
    }

    /**
     * The location service is stopped in `finally`, even when stopping the trip or refreshing its
     * artifact throws. In that case the exception continues to `recover` and the reload is
     * skipped. A null result from `stopTrip` skips the artifact refresh but still reloads.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.stopTrip(
        tripId: String
    ) {
        try {
            withContext(Dispatchers.IO) {
                val stoppedTrip = tripsRepository.stopTrip(tripId) ?: return@withContext null
                userDataSyncLocalRepository.refreshTripRouteArtifact(
                    tripId = stoppedTrip.tripId,
                    reason = "my_trips_stop"
                )
            }
        } finally {
            appContext.stopService(Intent(appContext, LocationService::class.java))
        }
        loadTrips()
    }

    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.exportTrip(
        tripId: String,
        edited: Boolean
    ) {
        // Any failure in export or share-intent creation becomes the `ExportFailed` toast. Nothing
        // is reloaded, because export only reads data.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val exporter = GPXExporter(appContext)
                val file = if (edited) {
                    exporter.exportEditedTrip(tripId)
                } else {
                    exporter.exportTrip(tripId)
                }
                exporter.createShareIntent(file)
            }
        }
        // `edited` chooses both the exporter method and the share-chooser title, so the two always
        // match.
        if (result.isSuccess) {
            action(
                MyTripsAction.LaunchShareChooser(
                    intent = result.getOrThrow(),
                    title = if (edited) {
                        MyTripsShareTitle.EditedGpx
                    } else {
                        MyTripsShareTitle.RawGpx
                    }
                )
            )
        } else {
            action(MyTripsAction.ShowToast(MyTripsMessage.ExportFailed))
        }
    }

    /**
     * Marks the trip busy, adds it to the active builder session with no explicit session id, then
     * clears the mark whether the add succeeded or failed. The success toast shows the item count
     * of the returned session.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.saveToBuilder(
        tripId: String
    ) {
        var alreadySaving = false
        // Only a repeat for the same trip is dropped. A request for another trip joins the busy
        // ids.
        withState { alreadySaving = tripId in savingToBuilderTripIds }
        if (alreadySaving) return

        updateState { SaveToBuilderAdd(tripId)(this) }
        val builderResult = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addLocalTripToActiveSession(
                    activeSessionId = null,
                    db = db,
                    tripId = tripId,
                    addedFrom = BuilderSessionItemAddedFrom.REVIEW
                )
            }
        }
        // This removal runs on both outcomes because `runCatching` keeps exceptions from skipping
        // it. Without it, the trip would stay blocked by the guard above.
        updateState { removeSavingToBuilderTripId(this, tripId) }
        if (builderResult.isSuccess) {
            val session = builderResult.getOrThrow()
            action(
                MyTripsAction.ShowToast(
                    MyTripsMessage.TripAddedToBuilder(session.items.size)
                )
            )
        } else {
            action(MyTripsAction.ShowToast(MyTripsMessage.TripAddToBuilderFailed))
        }
    }

    /**
     * Uses the place in the current state as the snapshot: an unknown id does nothing, and the new
     * flag is the inverse of the snapshot. Exceptions from `setFavorite` reach `recover`, and
     * `loadTrips` is then skipped.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.togglePlaceFavorite(
        placeId: String
    ) {
        var currentPlace: MyPlaceEntity? = null
        withState {
            currentPlace = findPlace(placeId)
        }
        val targetPlace = currentPlace ?: return

        withContext(Dispatchers.IO) {
            myPlacesRepository.setFavorite(
                placeId = placeId,
                favorite = !targetPlace.isFavorite
            )
        }
        loadTrips()
    }

    /**
     * An unknown place returns before the busy check. The entity passed to the repository is the
     * one held in state, not a fresh database read.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.savePlaceToBuilder(
        placeId: String
    ) {
        var alreadySaving = false
        var foundPlace: MyPlaceEntity? = null
        withState {
            alreadySaving = placeId in savingToBuilderPlaceIds
            foundPlace = places.firstOrNull { it.place.placeId == placeId }?.place
        }
        val place = foundPlace ?: return
        if (alreadySaving) return

        updateState { SavePlaceToBuilderAdd(placeId)(this) }
        val builderResult = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addMyPlaceToActiveSession(
                    activeSessionId = null,
                    place = place,
                    addedFrom = BuilderSessionItemAddedFrom.REVIEW
                )
            }
        }
        // Cleared on both outcomes, as in `saveToBuilder`, so the place can be sent again after a
        // failure.
        updateState { SavePlaceToBuilderRemove(placeId)(this) }
        if (builderResult.isSuccess) {
            val session = builderResult.getOrThrow()
            action(
                MyTripsAction.ShowToast(
                    MyTripsMessage.PlaceAddedToBuilder(session.items.size)
                )
            )
        } else {
            action(MyTripsAction.ShowToast(MyTripsMessage.PlaceAddToBuilderFailed))
        }
    }

    /**
     * The place is marked as publishing during the call, and the list is reloaded only on success
     * so the new sync state of the place is shown. A failure leaves the list as it was and only
     * shows a toast.
     */
    internal suspend fun PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>.publishPlace(
        placeId: String
    ) {
        var alreadyPublishing = false
        withState { alreadyPublishing = placeId in publishingPlaceIds }
        if (alreadyPublishing) return

        updateState { PublishPlaceAdd(placeId)(this) }
        val publishResult = withContext(Dispatchers.IO) {
            runCatching {
                myPlacesRepository.publishPlace(placeId)
            }
        }
        updateState { PublishPlaceRemove(placeId)(this) }
        if (publishResult.isSuccess) {
            loadTrips()
            action(MyTripsAction.ShowToast(MyTripsMessage.PlacePublished))
        } else {
            action(MyTripsAction.ShowToast(MyTripsMessage.PlacePublishFailed))
        }
    }
}
