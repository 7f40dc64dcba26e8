package com.example.tripforfun

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.Stable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

@Stable
class TripDetailContainer(
    private val context: Context,
    private val tripId: String,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val basketRepository: TripBasketRepository = TripBasketRepository(context.applicationContext)
) : Container<TripDetailUiState, TripDetailIntent, TripDetailAction> {
    override val store: Store<TripDetailUiState, TripDetailIntent, TripDetailAction> = store(TripDetailUiState()) {
            configure {
                debuggable = BuildConfig.DEBUG
                name = "TripDetailStore"
            }
            recover {
                // Any exception not handled in the pipeline ends up as the error state plus a
                // toast.
                updateState { copy(isLoading = false, isError = true) }
                action(TripDetailAction.ShowToast(TripDetailMessage.LoadFailed))
                // Returning null consumes the exception, so the store keeps running.
                null
            }

            init {
                loadTrip()
                // The observer's first emission triggers another load after the one in init.
                observeLocalTripChanges()
            }

            reduce {
                when (intent) {
                    is TripDetailIntent.SelectTab -> updateState {
                        copy(
                            selectedTab = intent.tab,
                            gallerySheetState = if (intent.tab == TripDetailTab.GALLERY) gallerySheetState else GallerySheetState.Hidden
                        )
                    }
                    is TripDetailIntent.SelectTrackPoint -> updateState { 
                        // A track point and a POI are never selected at the same time.
                        copy(selectedTrackPointIndex = intent.index, selectedPoiIndex = null) 
                    }
                    is TripDetailIntent.ClearSelectedTrackPoint -> updateState { copy(selectedTrackPointIndex = null) }
                    is TripDetailIntent.SelectPoi -> selectPoi(intent.index)
                    is TripDetailIntent.FocusOnPoi -> focusPoi(intent.poiIndex)
                    is TripDetailIntent.OpenPoiPhoto -> openPoiPhoto(intent.photoKey)
                    is TripDetailIntent.SetGallerySheetState -> setGallerySheetState(intent.sheetState)
                    is TripDetailIntent.NavigateToMyTrips -> action(TripDetailAction.NavigateToMyTrips)
                    is TripDetailIntent.NavigateToOriginalImport -> {
                        // Nothing is emitted when no trip is loaded or it has no original trip.
                        val originalTripId = state.trip?.originalTripId ?: return@reduce
                        action(TripDetailAction.NavigateToOriginalImport(originalTripId))
                    }
                    is TripDetailIntent.SaveToBuilder -> saveToBuilder()
                }
            }
        }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.saveToBuilder() {
        var canSave = false
        // This returns early while a save is running, so repeated taps don't start a second add.
        withState { canSave = !isSavingToBuilder }
        if (!canSave) return
        updateState { copy(isSavingToBuilder = true) }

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

        // The flag is cleared on both success and failure, before the toast is sent.
        updateState { copy(isSavingToBuilder = false) }

        if (result.isSuccess) {
            // This is the item count of the active session after the add, not the number just
            // added.
            val count = result.getOrThrow().items.size
            action(TripDetailAction.ShowToast(TripDetailMessage.AddedToBuilder(count)))
        } else {
            action(TripDetailAction.ShowToast(TripDetailMessage.AddToBuilderFailed))
        }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.selectPoi(index: Int?) {
        updateState { copy(selectedPoiIndex = index) }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.focusPoi(index: Int) {
        updateState {
            // The timestamp makes repeated focus requests for the same index distinct values.
            // Focusing clears both the track-point and POI selection.
            copy(focusRequest = FocusRequest(index, SystemClock.elapsedRealtime()), selectedTrackPointIndex = null, selectedPoiIndex = null)
        }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.openPoiPhoto(photoKey: String) {
        updateState {
            copy(
                selectedPoiPhotoKey = photoKey,
                gallerySheetState = GallerySheetState.Expanded
            )
        }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.setGallerySheetState(sheetState: GallerySheetState) {
        updateState { copy(gallerySheetState = sheetState) }
    }

    // Subscribe to local changes for real-time updates
    private fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.observeLocalTripChanges() {
        launch {
            combine(
                db.tripDao().observeTripById(tripId),
                db.trackPointDao().observePointsForTrip(tripId),
                db.poiDao().observePOIsForTrip(tripId),
                db.tripRouteArtifactDao().observeByTripId(tripId)
            ) { _, _, _, _ -> Unit }.collectLatest {
                // combine emits only after all four flows have emitted once, then on any change.
                // collectLatest cancels an in-flight reload when newer data arrives. No spinner is
                // shown for these refreshes.
                loadTrip(showLoading = false)
            }
        }
    }

    private suspend fun PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>.loadTrip(showLoading: Boolean = true) {
        if (showLoading) {
            // A visible reload clears any earlier error.
            updateState { copy(isLoading = true, isError = false, errorMessage = null) }
        }
        
        val result = withContext(Dispatchers.IO) {
            // A missing trip becomes a failure result and is handled by the error branch below.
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

            val trackPoints = getEffectiveTrackPointsForTrip(db, tripId)
            val pois = getEffectivePoisForTrip(db, tripId)

            // Unknown stored names fall back to FULL_TRACK instead of failing the load.
            val displayMode = try {
                DisplayMode.valueOf(trip.displayMode)
            } catch (e: Exception) {
                DisplayMode.FULL_TRACK
            }
            // Unknown stored names fall back to BY_CAR.
            val tripType = try {
                TripType.valueOf(trip.tripType)
            } catch (e: Exception) {
                TripType.BY_CAR
            }

            // POIs are sorted by timestamp, and each index is its position in that order. For
            // timestamps 30, 10, 20, the POI at 10 gets index 0.
            val tripInfo = TripInfo(
                id = trip.tripId,
                title = trip.title,
                startTime = trip.startTime,
                endTime = trip.endTime,
                status = trip.status,
                displayMode = displayMode,
                tripType = tripType,
                trackPoints = trackPoints.map { GeoPoint(it.lat, it.lon, it.timestamp) },
                pois = pois.sortedBy { it.timestamp }
                    .mapIndexed { index, p ->
                        PoiPoint(p.lat, p.lon, p.type, p.note, p.timestamp, index, p.triggerRadiusMeters, p.photoUri, p.remoteId, p.title, p.altitudeMeters)
                    }
            )
            
            Result.success(
                TripDetailUiState(
                    isLoading = false,
                    trip = tripInfo,
                    stats = MapProcessing.calculateStatistics(tripInfo),
                    simplifiedTrack = MapProcessing.simplifyTrack(tripInfo.trackPoints),
                    errorMessage = null
                )
            )
        }

        if (result.isFailure) {
            val loadError = result.exceptionOrNull()
            updateState {
                copy(
                    isLoading = false,
                    isError = true,
                    errorMessage = loadError?.toTripForFunProblem()?.userMessage ?: "Unable to load trip detail."
                )
            }
        } else {
            // Every field not set in the loaded state falls back to its TripDetailUiState default,
            // so each reload also resets the tab, selections, focus request, gallery sheet and
            // isSavingToBuilder.
            val loadedState = result.getOrThrow()
            updateState {
                loadedState.copy(
                    isLoading = false,
                    isError = false,
                    errorMessage = null
                )
            }
        }
    }
}
