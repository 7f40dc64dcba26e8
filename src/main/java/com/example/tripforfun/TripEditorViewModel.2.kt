package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent
import pro.respawn.flowmvi.dsl.intent

class TripEditorViewModel(
    private val tripId: String,
    private val db: AppDatabase,
    private val syncRepository: TripSyncRepository,
    private val mediaRepository: MediaCaptureRepository,
    private val userDataSyncLocalRepository: UserDataSyncLocalRepository
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>(
    TripEditorContainer()
) {

    init {
        intent { loadTrip() }
    }

    private suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.loadTrip() {
        val ref = EditorStateRef(this)
        val loaded = withContext(Dispatchers.IO) {
            val loadedTrip = db.tripDao().getTripById(tripId) ?: return@withContext null
            // Load both saved versions. The edited copy is the working state when
            // present; the original copy is the pre-edit snapshot.
            val livePoints = db.trackPointDao().getEditedPointsForTrip(tripId)
            val originalPoints = db.trackPointDao().getOriginalPointsForTrip(tripId)
            val livePois = db.poiDao().getEditedPOIsForTrip(tripId)
            val originalPois = db.poiDao().getOriginalPOIsForTrip(tripId)
            val workingPoints = livePoints.ifEmpty { originalPoints }
            val workingPois = chooseEffectivePois(livePois, originalPois)
            // The history baseline prefers the original snapshot and falls back to the edited copy
            // when no original was saved.
            val rawPoints = originalPoints.ifEmpty { livePoints }
            val rawPois = originalPois.ifEmpty { livePois }
            // This object carries all five loaded lists out of the IO block as one result.
            object {
                val trip = loadedTrip
                val workGeo = workingPoints
                val workPoi = workingPois
                val rawGeo = rawPoints
                val rawPoi = rawPois
            }
        }
        // When the trip row is missing, the state is left untouched, including isLoading.
        val result = loaded ?: return
        // An unrecognised stored trip type falls back to BY_CAR instead of failing the load.
        val tType = try { TripType.valueOf(result.trip.tripType) } catch (e: Exception) { TripType.BY_CAR }
        // Any stored display mode other than "POI_ONLY" loads as FULL_TRACK.
        val updatedTripInfo = TripInfo(
            id = result.trip.tripId,
            title = result.trip.title,
            coverPhotoUri = result.trip.coverPhotoUri,
            startTime = result.trip.startTime,
            endTime = result.trip.endTime,
            status = result.trip.status,
            displayMode = if (result.trip.displayMode == "POI_ONLY") DisplayMode.POI_ONLY else DisplayMode.FULL_TRACK,
            tripType = tType,
            trackPoints = result.workGeo,
            pois = result.workPoi
        )

        val suggestion = TripEditor.suggestAutoTrim(updatedTripInfo)
        // If simplifying leaves fewer than two points, the map uses the full working track
        // instead.
        val lowZoomSimplified = MapProcessing.simplifyTrack(updatedTripInfo.trackPoints)
        // The end stitch POI index is 1 only when there are at least two POIs, otherwise 0.
        ref.value = ref.value.copy(
            isLoading = false,
            workingTrip = updatedTripInfo,
            // History baseline: the original snapshot, falling back to the edited copy when none was saved.
            originalTrip = result.rawGeo,
            originalPois = result.rawPoi,
            title = result.trip.title,
            coverPhotoUri = result.trip.coverPhotoUri,
            stitchStartPoiIndex = 0,
            stitchEndPoiIndex = if (updatedTripInfo.pois.size > 1) 1 else 0,
            displayMode = updatedTripInfo.displayMode,
            tripType = tType,
            selectedPois = updatedTripInfo.pois,
            autoTrimSuggestion = suggestion,
            // At low zooms the map draws this simplified copy of the track; the full
            // track stays in state for edits and saves.
            lowZoomMapTrackPoints = lowZoomSimplified.takeIf { it.size > 1 } ?: result.workGeo,
            calculatedStats = TripEditor.recalculateStatistics(updatedTripInfo)
        )
    }

    fun setTrimStart(fraction: Float) = intent {
        val ref = EditorStateRef(this)
        ref.value = ref.value.copy(trimStartFraction = fraction)
        recalcLivePreview()
    }

    fun setTrimEnd(fraction: Float) = intent {
        val ref = EditorStateRef(this)
        ref.value = ref.value.copy(trimEndFraction = fraction)
        recalcLivePreview()
    }

    /** Updates both stitch markers in one intent. */
    fun setStitchRange(start: Float, end: Float) = intent {
        val ref = EditorStateRef(this)
        ref.value = ref.value.copy(
            stitchStartFraction = start,
            stitchEndFraction = end
        )
        recalcLivePreview()
    }

    fun applyStitch() {
        intent {
            val ref = EditorStateRef(this)
            val current = ref.value
            val trip = current.workingTrip ?: return@intent
            // An empty track has lastIndex -1, so this floors it at 0 and both stitch indices then
            // become 0.
            val maxIndex = trip.trackPoints.lastIndex.coerceAtLeast(0)
            // Fractions map onto indices by truncation: with 101 points, maxIndex is 100 and 0.255
            // gives index 25.
            val startIndex = (current.stitchStartFraction * maxIndex).toInt()
            val rawEndIndex = (current.stitchEndFraction * maxIndex).toInt()
            val stitched = TripEditor.deleteSegment(
                trip,
                StitchCut(
                    startIndex = startIndex,
                    endIndex = rawEndIndex
                )
            )
            // Unchanged points mean nothing was cut, so the state is kept and the user is asked
            // for a wider segment.
            if (stitched.trackPoints == trip.trackPoints) {
                action(TripEditorAction.ShowToast(TripEditorMessage.SelectWiderTrackSegment))
                return@intent
            }
            // After a cut the old fractions no longer match the shorter track, so trim resets to
            // the full range and both stitch markers to the middle.
            ref.value = current.copy(
                workingTrip = stitched,
                selectedPois = stitched.pois,
                autoTrimSuggestion = TripEditor.suggestAutoTrim(stitched),
                trimStartFraction = 0f,
                trimEndFraction = 1f,
                stitchStartFraction = 0.5f,
                stitchEndFraction = 0.5f,
                manualEditDirty = true
            )
            action(TripEditorAction.ShowToast(TripEditorMessage.RemovedSegmentByTrackPoints))
            recalcLivePreview()
        }
    }

    /**
     * This only stores the index and does not refresh the live preview.
     */
    fun setStitchStartPoiIndex(index: Int) = intent {
        val ref = EditorStateRef(this)
        ref.value = ref.value.copy(stitchStartPoiIndex = index)
    }

}
