/*
 * Drives the trip detail screen as a FlowMVI store: it loads one trip from the local database,
 * turns it into a TripDetailUiState, and keeps that state current by watching the trip's tables.
 * Intents go to TripDetailIntentHandler, which calls back into the internal wrapper methods, and
 * each wrapper runs a private step on the handler's PipelineContext. Database work runs on
 * Dispatchers.IO, state changes go through updateState, and one-off messages go out as ShowToast
 * actions. Most state changes are delegated to small update objects applied to the current state.
 */
package com.example.tripforfun

import android.content.Context
import androidx.compose.runtime.Stable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.jvm.internal.Ref
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * One container serves one trip: tripId fixes which rows every query and observer reads. The
 * database and basket repository default to instances built from the application context, and
 * other instances can be passed in.
 */
@Stable
class TripDetailContainer(
    private val context: Context,
    private val tripId: String,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val basketRepository: TripBasketRepository = TripBasketRepository(context.applicationContext)
) : Container<TripDetailUiState, TripDetailIntent, TripDetailAction> {
    /**
     * The store starts from a default TripDetailUiState, and nothing is read from the database
     * until init runs when the store starts.
     */
    override val store: Store<TripDetailUiState, TripDetailIntent, TripDetailAction> = store(TripDetailUiState()) {
            configure {
                debuggable = BuildConfig.DEBUG
                name = "TripDetailStore"
            }
            // An uncaught exception in the pipeline stops the spinner, sets LoadFailed and shows a
            // toast. Returning null swallows the exception, so the store keeps running.
            recover {
                updateState { copy(isLoading = false, errorMessage = TripDetailMessage.LoadFailed) }
                action(TripDetailAction.ShowToast(TripDetailMessage.LoadFailed))
                null
            }

            // loadTrip suspends until the first load, with spinner, has finished. Only then is the
            // database observer launched, so its reloads always follow the initial one.
            init {
                loadTrip()
                observeLocalTripChanges()
            }

            // The declared intents are handled by TripDetailIntentHandler, which calls back into this container.
            reduce { intent -> TripDetailIntentHandler(consume = true, container = this@TripDetailContainer).invoke(this, intent) }
        }

    // The intent handler's entry points: each runs the step below in the handler's pipeline.
    internal suspend fun loadTrip(context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>, showLoading: Boolean = true) =
        context.loadTrip(showLoading)

    internal suspend fun saveToBuilder(context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>) = context.saveToBuilder()

    internal suspend fun selectPoi(context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>, index: Int?) =
        context.selectPoi(index)

    internal suspend fun focusPoi(context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>, index: Int) =
        context.focusPoi(index)

    internal suspend fun openPoiPhoto(context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>, photoKey: String) =
        context.openPoiPhoto(photoKey)

    internal suspend fun setGallerySheetState(
        context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>,
        sheetState: GallerySheetState,
    ) = context.setGallerySheetState(sheetState)

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.saveToBuilder() {
        // The BooleanRef starts false, so the method returns without saving unless
        // TripDetailSaveToBuilderUpdate sets it while reading the current state.
        val canSave = Ref.BooleanRef()
        withState { TripDetailSaveToBuilderUpdate(canSave)(this) }
        if (!canSave.element) return
        updateState { copy(isSavingToBuilder = true) }

        // runCatching turns a repository failure into a Result. The failure toast below is then
        // shown, and the exception does not reach the recover block.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addLocalTripToActiveSession(
                    null,
                    db,
                    tripId,
                    BuilderSessionItemAddedFrom.REVIEW
                )
            }
        }

        // The saving flag is cleared before the toast, whether the add worked or not.
        updateState { copy(isSavingToBuilder = false) }

        if (result.isSuccess) {
            // The toast's count is the size of items in the value the repository returned.
            val count = result.getOrThrow().items.size
            action(TripDetailAction.ShowToast(TripDetailMessage.AddedToBuilder(count)))
        } else {
            action(TripDetailAction.ShowToast(TripDetailMessage.AddToBuilderFailed))
        }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.selectPoi(index: Int?) {
        // A null index clears the selection. The index is stored as given, with no range check in
        // this method.
        updateState { copy(selectedPoiIndex = index) }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.focusPoi(index: Int) {
        // Each valid request bumps the focus key, so focusing the same POI again still moves the map.
        updateState { TripDetailFocusPoiUpdate(index)(this) }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.openPoiPhoto(photoKey: String) {
        updateState { TripDetailOpenPoiPhotoUpdate(photoKey)(this) }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.setGallerySheetState(sheetState: GallerySheetState) {
        updateState { SetGallerySheetStateUpdate(sheetState)(this) }
    }

    // Subscribe to local changes for real-time updates
    private fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.observeLocalTripChanges() {
        // The collector is launched in the pipeline's scope, so it stops when the store stops.
        launch {
            combine(
                db.tripDao().observeTripById(tripId),
                db.trackPointDao().observePointsForTrip(tripId),
                db.poiDao().observePOIsForTrip(tripId),
                db.tripRouteArtifactDao().observeByTripId(tripId),
                TripDetailLocalChangesSnapshot()
            ).distinctUntilChanged().collectLatest(
                // combine emits only after all four flows have emitted once, then on any change to
                // the snapshot. collectLatest cancels an in-flight reload when newer data arrives.
                // No spinner is shown for these refreshes.
                TripDetailLocalChangesReloader(this@TripDetailContainer, this@observeLocalTripChanges)
            )
        }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.loadTrip(showLoading: Boolean = true) {
        // With showLoading false, the current content stays on screen until the new result
        // replaces it.
        if (showLoading) {
            updateState { TripDetailStartLoadingUpdate()(this) }
        }
        
        val result = withContext(Dispatchers.IO) {
            // A missing trip is returned as a failure Result rather than thrown, so it is reported
            // through TripDetailLoadTripFailedUpdate. Exceptions thrown by the queries themselves
            // still go to the recover block.
            val trip = db.tripDao().getTripById(tripId)
                ?: return@withContext Result.failure<TripDetailUiState>(
                    tripForFunProblemException(
                        "TRIP_DETAIL_NOT_FOUND",
                        "trip_detail",
                        "Trip detail was not found.",
                        "The selected local trip could not be found for the detail screen.",
                        false,
                        details = mapOf("tripId" to tripId)
                    )
                )

            val trackPoints = db.getEffectiveTrackPointsForTrip(tripId)
            val pois = db.getEffectivePoisForTrip(tripId)

            // valueOf throws for a stored name that matches no constant. An unknown value
            // therefore falls back to FULL_TRACK here, and to BY_CAR below, instead of failing the
            // whole load.
            val displayMode = try {
                DisplayMode.valueOf(trip.displayMode)
            } catch (e: Exception) {
                DisplayMode.FULL_TRACK
            }
            val tripType = try {
                TripType.valueOf(trip.tripType)
            } catch (e: Exception) {
                TripType.BY_CAR
            }

            // POIs are sorted by their order (as the editor left it), and each index is its
            // position in that order. For order indexes 3, 1, 2, the POI at 1 gets index 0.
            val tripInfo = TripInfo(
                id = trip.tripId,
                title = trip.title,
                startTime = trip.startTime,
                endTime = trip.endTime,
                status = trip.status,
                displayMode = displayMode,
                tripType = tripType,
                trackPoints = trackPoints.map { GeoPoint(it.lat, it.lon, it.timestamp) },
                pois = pois.sortedWith(TripDetailLoadTripResultComparator())
                    .mapIndexed { index, p ->
                        PoiPoint(p.lat, p.lon, p.type, p.note, p.timestamp, index, p.triggerRadiusMeters, p.photoUri, p.remoteId, p.title, p.altitudeMeters)
                    }
            )
            
            Result.success(
                TripDetailUiState(
                    isLoading = false,
                    tripInfo = tripInfo,
                    statistics = MapProcessing.calculateStatistics(tripInfo),
                    simplifiedPoints = MapProcessing.simplifyTrack(tripInfo.trackPoints),
                    errorMessage = null
                )
            )
        }

        // The failure's exception, or null if it has none, is handed to the update, which decides
        // how the error appears in the state.
        if (result.isFailure) {
            val loadError = result.exceptionOrNull()
            updateState { TripDetailLoadTripFailedUpdate(loadError)(this) }
        } else {
            // The fresh trip data replaces the old; the selection, focus key, gallery sheet and
            // isSavingToBuilder are carried over from the current state.
            val loadedState = result.getOrThrow()
            updateState { TripDetailLoadTripLoadedUpdate(loadedState)(this) }
        }
    }
}
