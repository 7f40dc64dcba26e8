/*
 * Runs the trip editor for one trip on a FlowMVI container. On creation it loads the edited and
 * original track points and POIs from the Room database into EditorUiState. Each public function
 * queues an intent that reads the state through EditorStateRef, computes a new trip with
 * TripEditor or MapProcessing, and writes back a copied state. Intents also emit TripEditorAction
 * toasts and events. Track and POI edits stay in memory with hasUnsavedChanges set until save
 * writes the edited rows, while title edits and reset write the title at once. After each
 * track-changing edit, recalcLivePreview rebuilds the map paths and statistics from the new state.
 */
package com.example.tripforfun

import android.content.Context
import com.example.tripforfun.editTripTitle as writeEditedTripTitle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent
import pro.respawn.flowmvi.dsl.intent

private const val DEFAULT_EDITOR_TRIP_TITLE = "Kelionė"

/**
 * TRIP EDITOR: ViewModel to handle editor logic and state.
 */
class TripEditorViewModel(
    internal val tripId: String,
    internal val db: AppDatabase,
    private val syncRepository: TripSyncRepository,
    internal val mediaRepository: MediaCaptureRepository,
    internal val userDataSyncLocalRepository: UserDataSyncLocalRepository
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>(
    TripEditorContainer()
) {

    /**
     * Builds the view model and its repositories from the application context, so the view model
     * does not keep a shorter-lived context such as an Activity.
     */
    class Factory(private val tripId: String, context: Context) : ViewModelProvider.Factory {
        private val appContext = context.applicationContext
        /**
         * modelClass is never checked, so every request gets a TripEditorViewModel. The cast to T
         * is unchecked, and a caller asking for another type fails at its own use site.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The view model and both repositories that take a database all get this one database
            // instance.
            val db = AppDatabase.getInstance(appContext)
            return TripEditorViewModel(
                tripId = tripId,
                db = db,
                syncRepository = TripSyncRepository(appContext, db),
                mediaRepository = MediaCaptureRepository(appContext),
                userDataSyncLocalRepository = UserDataSyncLocalRepository(db)
            ) as T
        }
    }

    /**
     * Trims the text and falls back to the trimmed fallback, then to a fixed default title. For
     * example, "  Rome " gives "Rome", "   " with fallback "Paris" gives "Paris", and "" with
     * fallback " " gives the default.
     */
    private fun String.normalizedTripTitle(fallback: String): String =
        trim().ifBlank { fallback.trim().ifBlank { "Kelionė" } }

    // The trim and stitch setters run as top-level steps and pass this editor in.
    internal fun recalcLivePreview(context: PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>) =
        context.recalcLivePreview()

    init {
        // Loading is queued as an intent when the view model is created, so the state fills in
        // once the trip rows are read.
        intent { loadTrip() }
    }

    private suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.loadTrip() {
        val ref = EditorStateRef(this)
        // All database reads happen off the main thread. A missing trip row makes this block yield
        // null instead of a result.
        val loaded = withContext(Dispatchers.IO) {
            val loadedTrip = db.tripDao().getTripById(tripId) ?: return@withContext null
            // Load both saved versions. The edited copy is the working state when
            // present; the original copy is the pre-edit snapshot.
            val livePoints = db.trackPointDao().getEditedPointsForTrip(tripId)
            val originalPoints = db.trackPointDao().getOriginalPointsForTrip(tripId)
            val livePois = db.poiDao().getEditedPOIsForTrip(tripId)
            val originalPois = db.poiDao().getOriginalPOIsForTrip(tripId)
            // The working track is the edited copy, or the original points when no edited rows
            // were saved, for example on a trip that was never edited.
            val workingPoints = livePoints.ifEmpty { originalPoints }
            val workingPois = chooseEffectivePois(livePois, originalPois)
            // The history baseline prefers the original rows and uses the edited rows only when no
            // originals exist. A never-edited trip therefore uses the same list for working and
            // raw.
            val rawPoints = originalPoints.ifEmpty { livePoints }
            val rawPois = originalPois.ifEmpty { livePois }
            TripLoadResult(loadedTrip, workingPoints, workingPois, rawPoints, rawPois)
        }
        // When the trip row is missing, loading ends and the screen says the trip could not be loaded.
        val result = loaded ?: run {
            ref.value = ref.value.copy(isLoading = false)
            return
        }
        // valueOf throws for a stored name that matches no TripType, and such a trip opens as
        // BY_CAR.
        val tType = try { TripType.valueOf(result.trip.tripType) } catch (e: Exception) { TripType.BY_CAR }
        // Only the exact text "POI_ONLY" selects POI-only mode, and every other stored value opens
        // with the full track.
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

        // The auto-trim suggestion and the statistics below are computed from the working track,
        // not from the raw baseline.
        val suggestion = TripEditor.suggestAutoTrim(updatedTripInfo)
        val lowZoomSimplified = MapProcessing.simplifyTrack(updatedTripInfo.trackPoints)
        // One state write fills the whole editor. The POI stitch selection starts on the first two
        // POIs when there are at least two, and on index 0 for both otherwise.
        ref.value = ref.value.copy(
            isLoading = false,
            workingTrip = updatedTripInfo,
            // History baseline: the original snapshot, falling back to the edited copy when none was saved.
            rawTrackPoints = result.rawGeo,
            rawPois = result.rawPoi,
            rawTripTitle = result.trip.title,
            rawCoverPhotoUri = result.trip.coverPhotoUri,
            stitchStartPoiIndex = 0,
            stitchEndPoiIndex = if (updatedTripInfo.pois.size > 1) 1 else 0,
            displayMode = updatedTripInfo.displayMode,
            tripType = tType,
            editedPois = updatedTripInfo.pois,
            autoTrimSuggestion = suggestion,
            // At low zooms the map draws this simplified copy of the track; the full
            // track stays in state for edits and saves.
            lowZoomMapTrackPoints = lowZoomSimplified.takeIf { it.size > 1 } ?: result.workGeo,
            // Photos the stored rows use: replacing one in the editor never deletes these files.
            persistedPhotoUris = (result.workPoi + result.rawPoi).mapNotNull { it.photoUri }.toSet() + listOfNotNull(result.trip.coverPhotoUri),
            calculatedStats = TripEditor.recalculateStatistics(updatedTripInfo)
        )
    }

    fun setTrimStart(fraction: Float) = intent {
        // The trim setters are top-level steps that receive this view model, so they can call
        // recalcLivePreview through it.
        setTrimStart(fraction, this@TripEditorViewModel)
    }

    fun setTrimEnd(fraction: Float) = intent {
        setTrimEnd(fraction, this@TripEditorViewModel)
    }

    /** Updates both stitch markers in one intent. */
    fun setStitchRange(start: Float, end: Float) = intent {
        setStitchRange(start, end, this@TripEditorViewModel)
    }

    fun applyStitch() {
        intent {
            val ref = EditorStateRef(this)
            val current = ref.value
            val trip = current.workingTrip ?: return@intent
            val maxIndex = trip.trackPoints.lastIndex.coerceAtLeast(0)
            // Stitch fractions map by truncation onto the trimmed slice, as in the live preview: with
            // 101 points and no trim, maxIndex is 100 and 0.255 gives index 25.
            val trimStartIndex = (current.trimStartFraction * maxIndex).toInt().coerceIn(0, maxIndex)
            // The end is clamped to at least the start, so an end fraction below the start gives a
            // zero-length range instead of a reversed one.
            val trimEndIndex = (current.trimEndFraction * maxIndex).toInt().coerceIn(trimStartIndex, maxIndex)
            // sliceLastIndex is the last index inside the trimmed slice. For 101 points trimmed
            // 0.2 to 0.8, trimStartIndex is 20, trimEndIndex is 80 and sliceLastIndex is 60, so
            // stitch fractions 0.25 and 0.5 give slice indices 15 and 30.
            val sliceLastIndex = trimEndIndex - trimStartIndex
            val sliceStart = (current.stitchStartFraction * sliceLastIndex).toInt().coerceIn(0, sliceLastIndex)
            val sliceEnd = (current.stitchEndFraction * sliceLastIndex).toInt().coerceIn(sliceStart, sliceLastIndex)
            // Slice indices are shifted back onto the whole track, so the example above removes
            // absolute indices 35 to 50.
            val startIndex = trimStartIndex + sliceStart
            val rawEndIndex = trimStartIndex + sliceEnd
            val stitched = TripEditor.deleteSegment(
                trip,
                StitchCut(
                    removeStartIndex = startIndex,
                    removeEndIndex = rawEndIndex
                )
            )
            // If deleteSegment returns the same track points, nothing was removed. The state is
            // left exactly as it was, and only the toast is shown.
            if (stitched.trackPoints == trip.trackPoints) {
                action(TripEditorAction.ShowToast(TripEditorMessage.SelectWiderTrackSegment))
                return@intent
            }
            // The track is shorter now, so trim goes back to the full range and both stitch
            // markers meet at 0.5. With the markers equal, the preview shows no stitched path
            // until the user moves them.
            ref.value = current.copy(
                workingTrip = stitched,
                editedPois = stitched.pois,
                autoTrimSuggestion = TripEditor.suggestAutoTrim(stitched),
                trimStartFraction = 0f,
                trimEndFraction = 1f,
                stitchStartFraction = 0.5f,
                stitchEndFraction = 0.5f,
                hasUnsavedChanges = true
            )
            action(TripEditorAction.ShowToast(TripEditorMessage.RemovedSegmentByTrackPoints))
            // The preview is rebuilt after the state write because it reads the new track and
            // fractions from state.
            recalcLivePreview()
        }
    }

    fun setStitchStartPoiIndex(index: Int) = intent {
        this.setStitchStartPoiIndex(index)
    }

    fun setStitchEndPoiIndex(index: Int) = intent {
        this.setStitchEndPoiIndex(index)
    }

    fun applyPoiStitch() = intent {
        val stateRef = EditorStateRef(this)
        val state = stateRef.value
        val base = state.workingTrip ?: return@intent
        // With fewer than two POIs, or an end POI that is not after the start POI, the intent ends
        // silently with no toast.
        if (state.editedPois.size < 2 || state.stitchEndPoiIndex <= state.stitchStartPoiIndex) return@intent
        // The working trip is given the edited POI list, so unsaved POI edits decide where the cut
        // falls.
        val stitchedTrip = TripEditor.deleteSegmentBetweenPois(
            trip = base.copy(pois = state.editedPois),
            startPoiIndex = state.stitchStartPoiIndex,
            endPoiIndex = state.stitchEndPoiIndex,
        )
        // An unchanged track means no segment was found between the chosen POIs, and the state is
        // not touched.
        if (stitchedTrip.trackPoints == base.trackPoints) {
            action(TripEditorAction.ShowToast(TripEditorMessage.PoiStitchSegmentNotFound))
            return@intent
        }
        // The track changed, so the sliders and the stitch range start over
        stateRef.value = state.copy(
            workingTrip = stitchedTrip,
            trimStartFraction = 0f,
            trimEndFraction = 1f,
            stitchStartFraction = 0.5f,
            stitchEndFraction = 0.5f,
            stitchStartPoiIndex = 0,
            stitchEndPoiIndex = if (stitchedTrip.pois.size > 1) 1 else 0,
            editedPois = stitchedTrip.pois,
            autoTrimSuggestion = TripEditor.suggestAutoTrim(stitchedTrip),
            hasUnsavedChanges = true,
        )
        action(TripEditorAction.ShowToast(TripEditorMessage.RemovedSegmentBetweenPois))
        recalcLivePreview()
    }

    fun setDisplayMode(mode: DisplayMode) = intent {
        // Display mode changes run in TripEditorPipeline, which is built for this intent with the
        // view model and its pipeline context.
        TripEditorPipeline(this@TripEditorViewModel, this).setDisplayModeIntent(mode)
    }

    fun setTripType(type: TripType) = intent {
        this.setTripType(type)
    }

    fun applyGpsCleanup() = intent {
        val stateRef = EditorStateRef(this)
        val state = stateRef.value
        val base = state.workingTrip ?: return@intent
        // Cleanup runs on the working track with the edited POIs and the selected trip type, so
        // changing the trip type can change which points count as spikes.
        val cleanup = TripEditor.cleanupGpsSpikes(
            base.copy(pois = state.editedPois),
            state.tripType,
        )
        // When zero points are removed, only a toast is shown and hasUnsavedChanges keeps its
        // value.
        if (cleanup.removedPoints == 0) {
            action(TripEditorAction.ShowToast(TripEditorMessage.NoGpsSpikesFound))
            return@intent
        }
        // Unlike the stitch steps, trim and stitch fractions are kept here, so they now apply
        // proportionally to the shorter track.
        stateRef.value = state.copy(
            workingTrip = cleanup.trip,
            editedPois = cleanup.trip.pois,
            autoTrimSuggestion = TripEditor.suggestAutoTrim(cleanup.trip),
            hasUnsavedChanges = true,
        )
        // The toast reports both the removed point count and the number of passes the cleanup
        // made.
        action(TripEditorAction.ShowToast(TripEditorMessage.GpsCleanupRemoved(cleanup.removedPoints, cleanup.passCount)))
        recalcLivePreview()
    }

    fun applySnapToRoad() = intent {
        val stateRef = EditorStateRef(this)
        val state = stateRef.value
        val base = state.workingTrip ?: return@intent
        // Matching needs at least two track points, and a shorter track gets a toast without any
        // network work.
        if (base.trackPoints.size < 2) {
            action(TripEditorAction.ShowToast(TripEditorMessage.TooFewPointsForSnapToRoad))
            return@intent
        }

        // The busy flag is set before leaving for the IO thread, so the screen can show progress
        // during the call.
        stateRef.value = state.copy(isSnappingToRoad = true)

        // The matched road geometry replaces the track, with the edited POIs kept.
        val result = withContext(Dispatchers.IO) {
            // The call yields a Result, and the state is updated below only after it returns.
            applySnapToRoadResult(base, state)
        }

        // Both branches read the state again instead of reusing the snapshot from before the call,
        // so any state written meanwhile is carried into the copy.
        result.onFailure {
            val current = stateRef.value
            stateRef.value = current.copy(isSnappingToRoad = false)
            action(TripEditorAction.ShowToast(TripEditorMessage.SnapToRoadFailed))
        }.onSuccess { snappedTrip ->
            val current = stateRef.value
            // The edited POIs in the current state are kept, and only the track geometry,
            // suggestion and flags change.
            stateRef.value = current.copy(
                isSnappingToRoad = false,
                workingTrip = snappedTrip,
                editedPois = current.editedPois,
                autoTrimSuggestion = TripEditor.suggestAutoTrim(snappedTrip),
                hasUnsavedChanges = true,
            )
            action(TripEditorAction.ShowToast(TripEditorMessage.SnapToRoadApplied))
            recalcLivePreview()
        }
    }

    fun editTripTitle(title: String) = intent {
        val stateRef = EditorStateRef(this)
        val snapshot = stateRef.value
        val current = snapshot.workingTrip ?: return@intent
        // The typed text is shown as is, while the normalized title is saved.
        val persisted = title.normalizedTripTitle(snapshot.rawTripTitle ?: current.title)
        // The field shows the text exactly as typed, and hasUnsavedChanges is not set because the
        // title is written right away.
        stateRef.value = snapshot.copy(workingTrip = current.copy(title = title))
        withContext(Dispatchers.IO) {
            writeEditedTripTitle(persisted)
        }
    }

    fun updateTripTitle(title: String) = intent {
        val stateRef = EditorStateRef(this)
        val current = stateRef.value.workingTrip ?: return@intent
        // Unlike editTripTitle, the fallback is the current working title, and the state shows the
        // normalized text instead of the typed text.
        val persisted = title.normalizedTripTitle(current.title)
        stateRef.value = stateRef.value.copy(workingTrip = current.copy(title = persisted))
        withContext(Dispatchers.IO) {
            // The stored row is rewritten only when its title differs, and a public trip is then
            // queued for republishing.
            persistTripTitle(persisted)
        }
    }

    fun movePoi(index: Int, direction: Int) = intent {
        // Moving a POI and opening the map POI editor run in TripEditorPipeline with this view
        // model and the intent's context.
        TripEditorPipeline(this@TripEditorViewModel, this).movePoiIntent(index, direction)
    }

    fun openMapPoiEditor(lat: Double, lon: Double) = intent {
        TripEditorPipeline(this@TripEditorViewModel, this).openMapPoiEditorIntent(lat, lon)
    }

    fun dismissMapPoiEditor() = intent {
        val stateRef = EditorStateRef(this)
        val snapshot = stateRef.value
        withContext(Dispatchers.IO) {
            // A draft photo is deleted only when no stored row uses it and no edited POI uses it.
            // The map POI list is passed empty, so the draft's own link does not keep the file.
            snapshot.mapPoiDraft.photoUri
                ?.takeIf { it !in snapshot.persistedPhotoUris }
                ?.let { photoUri ->
                    deletePhotoIfNotUsed(
                        photoUri = photoUri,
                        photoUris = snapshot.persistedPhotoUris,
                        poiPhotoUris = snapshot.editedPois.map { it.photoUri },
                        mapPoiPhotoUris = emptyList(),
                    )
                }
        }
        // Reset from the snapshot taken before the cleanup.
        stateRef.value = snapshot.copy(
            showMapPoiDialog = false,
            mapPoiDraft = PoiEditorDraft(type = "Pramoga"),
            pendingMapPoiLocation = null,
            mapPoiPhotoBusy = false,
        )
    }

    fun importMapPoiPhotoFromGallery(sourceUriString: String) = intent {
        val stateRef = EditorStateRef(this)
        // The previous draft photo is noted before the import, because success replaces it in the
        // draft.
        val previousPhotoUri = stateRef.value.mapPoiDraft.photoUri
        // The busy flag stays set while the gallery import runs.
        stateRef.value = stateRef.value.copy(mapPoiPhotoBusy = true)
        when (val importResult = mediaRepository.importGalleryPhoto(sourceUriString)) {
            is MediaImportResult.Success -> {
                withContext(Dispatchers.IO) {
                    // The old draft photo is handled only after a successful import, so a failed
                    // import leaves the draft photo and its file as they were.
                    importMapPoiPhotoFromGalleryCleanup(previousPhotoUri)
                }
                // The result is written into the latest state, so draft fields changed during the
                // import are kept.
                val latest = stateRef.value
                stateRef.value = latest.copy(
                    mapPoiDraft = latest.mapPoiDraft.copy(photoUri = importResult.photoUri),
                    mapPoiPhotoBusy = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MapPoiPhotoAdded))
            }
            is MediaImportResult.Failure -> {
                stateRef.value = stateRef.value.copy(mapPoiPhotoBusy = false)
                // On failure, the draft and its photo are unchanged, and the toast carries the
                // import's reason.
                action(TripEditorAction.ShowToast(TripEditorMessage.MediaImportFailed(importResult.reason)))
            }
        }
    }

    fun prepareMapPoiCameraCapture() = intent {
        val state = EditorStateRef(this)
        val currentState = state.value
        // A camera request is created only while the map POI dialog is open, and otherwise the
        // call does nothing.
        if (!currentState.showMapPoiDialog) return@intent
        val request = mediaRepository.createCameraRequest(prefix = "camera_poi_")
        // The request is stored so the completion step can find the target file after the camera
        // returns.
        state.value = currentState.copy(mapPoiCameraTarget = request, isSaving = false)
        action(TripEditorAction.LaunchMapPoiCamera(uriString = request.uriString))
    }

    fun completeMapPoiCameraCapture(result: CameraCaptureResult) = intent {
        val state = EditorStateRef(this)
        val currentState = state.value
        val request = currentState.mapPoiCameraTarget
        // With no stored request, for example when the camera was not launched through
        // prepareMapPoiCameraCapture, the result is ignored with a toast.
        if (request == null) {
            action(TripEditorAction.ShowToast(TripEditorMessage.CameraNoPhoto))
            return@intent
        }
        val previousPhotoUri = currentState.mapPoiDraft.photoUri
        // isSaving marks the import as busy while the photo is copied.
        state.value = currentState.copy(isSaving = true)
        val importResult = mediaRepository.importCameraPhoto(
            target = request,
            result = result,
            fallbackPrefix = "camera_poi_",
        )
        when (importResult) {
            is MediaImportResult.Success -> {
                withContext(Dispatchers.IO) {
                    // The previous draft photo is cleaned up only once the new photo has imported
                    // successfully.
                    completeMapPoiCameraCaptureCleanup(previousPhotoUri)
                }
                val latestState = state.value
                state.value = latestState.copy(
                    mapPoiDraft = latestState.mapPoiDraft.copy(photoUri = importResult.photoUri),
                    mapPoiCameraTarget = null,
                    isSaving = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MapPoiPhotoAdded))
            }

            is MediaImportResult.Failure -> {
                // On failure, the request is cleared as well, so a later completion without a new
                // prepare shows the no-photo toast.
                state.value = state.value.copy(
                    mapPoiCameraTarget = null,
                    isSaving = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MediaImportFailed(reason = importResult.reason)))
            }
        }
    }

    /** Opens the camera for the cover (a negative index) or the POI at [targetIndex]. */
    fun prepareEditorPhotoCameraCapture(targetIndex: Int) = intent {
        val state = EditorStateRef(this)
        val request = mediaRepository.createCameraRequest(prefix = "camera_editor_")
        // The target index is kept in state with the request because the completion step reads it
        // from there, not from an argument.
        state.value = state.value.copy(editorPhotoCameraTarget = request, editorPhotoTargetIndex = targetIndex)
        action(TripEditorAction.LaunchEditorPhotoCamera(uriString = request.uriString))
    }

    /** Puts the captured photo where [prepareEditorPhotoCameraCapture] pointed, as a picked photo is put. */
    fun completeEditorPhotoCameraCapture(result: CameraCaptureResult) = intent {
        val state = EditorStateRef(this)
        val request = state.value.editorPhotoCameraTarget
        if (request == null) {
            action(TripEditorAction.ShowToast(TripEditorMessage.CameraNoPhoto))
            return@intent
        }
        state.value = state.value.copy(isSaving = true)
        val importResult = mediaRepository.importCameraPhoto(target = request, result = result, fallbackPrefix = "camera_editor_")
        // A successful capture goes through the same replacement path as a gallery pick, including
        // deleting the replaced photo when nothing uses it.
        if (importResult is MediaImportResult.Success) replaceEditorPhoto(state, state.value.editorPhotoTargetIndex, importResult.photoUri)
        // The request and busy flag are cleared for both outcomes, and success shows no toast.
        state.value = state.value.copy(editorPhotoCameraTarget = null, isSaving = false)
        if (importResult is MediaImportResult.Failure) action(TripEditorAction.ShowToast(TripEditorMessage.MediaImportFailed(reason = importResult.reason)))
    }

    fun saveMapPoiDraft(draft: PoiEditorDraft) = intent {
        TripEditorPipeline(this@TripEditorViewModel, this).saveMapPoiDraftIntent(draft)
    }

    fun importEditorPhotoFromGallery(targetIndex: Int, sourceUriString: String) = intent {
        val state = EditorStateRef(this)
        val currentState = state.value
        // isSaving stays set while the gallery copy runs.
        state.value = currentState.copy(isSaving = true)
        val importResult = mediaRepository.importGalleryPhoto(sourceUriString = sourceUriString)
        when (importResult) {
            is MediaImportResult.Success -> {
                // Unlike the camera path, the target index comes from the argument, with no stored
                // request.
                replaceEditorPhoto(
                    state,
                    targetIndex,
                    importResult.photoUri,
                )
                state.value = state.value.copy(
                    isSaving = false,
                )
            }

            is MediaImportResult.Failure -> {
                state.value = state.value.copy(
                    isSaving = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MediaImportFailed(reason = importResult.reason)))
            }
        }
    }

    // Puts an imported photo on the cover (a negative index) or on the POI at targetIndex. The photo
    // it replaces is deleted unless a stored row or the editor still uses it.
    private suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.replaceEditorPhoto(
        state: EditorStateRef,
        targetIndex: Int,
        photoUri: String,
    ) {
        // The replaced link must be read before the setters run, because they overwrite it in the
        // state.
        val before = state.value
        val replaced = if (targetIndex >= 0) before.editedPois.getOrNull(targetIndex)?.photoUri else before.workingTrip?.coverPhotoUri
        // A negative index targets the cover photo, and any other index targets that POI. An index
        // past the end of the list gives a null replaced link here, so nothing is deleted.
        if (targetIndex >= 0) setPoiPhoto(targetIndex, photoUri) else setTripPhoto(photoUri)
        // The state is read again after the setters, so the new photo counts as in use.
        val after = state.value
        withContext(Dispatchers.IO) {
            // For example, if one photo sits on two POIs and one POI gets a new photo, the other
            // POI still lists the old photo, so its file is kept.
            deletePhotoIfNotUsed(
                photoUri = replaced,
                photoUris = after.persistedPhotoUris,
                poiPhotoUris = after.editedPois.map { it.photoUri },
                mapPoiPhotoUris = listOf(after.workingTrip?.coverPhotoUri, after.mapPoiDraft.photoUri),
            )
        }
    }

    // Deletes a photo file the editor made once no stored row and nothing in the editor uses it.
    private fun deletePhotoIfNotUsed(
        photoUri: String?,
        photoUris: Set<String> = emptySet(),
        poiPhotoUris: List<String?> = emptyList(),
        mapPoiPhotoUris: List<String?> = emptyList(),
    ) {
        // A null link, or one found in the stored links, the edited POIs or the extra list, keeps
        // the file. Only a link in none of them is deleted.
        if (photoUri == null || photoUri in photoUris || photoUri in poiPhotoUris || photoUri in mapPoiPhotoUris) return
        mediaRepository.deleteSavedPhoto(photoUri)
    }

    // Replaces the trip's stored edited POIs with the given list, keeping their order as sequence.
    internal suspend fun persistEditedPois(pois: List<PoiPoint>) {
        // The edited rows are deleted and then inserted again, so the stored list matches the
        // given list exactly, and an empty list leaves no edited POIs.
        withContext(Dispatchers.IO) {
            // All rows written in this call share one updatedAt value.
            val now = System.currentTimeMillis()
            db.poiDao().deleteEditedPOIsForTrip(tripId)
            val entities = pois.mapIndexed { index, poi ->
                val stableRemoteId = poi.withStableTripPoiRemoteId(tripId, index)
                // isOriginal is false, so the original snapshot rows are never touched here.
                POI(
                    tripId = tripId,
                    lat = stableRemoteId.lat,
                    lon = stableRemoteId.lon,
                    type = stableRemoteId.type,
                    note = stableRemoteId.note,
                    photoUri = stableRemoteId.photoUri,
                    timestamp = stableRemoteId.timestamp,
                    orderIndex = index,
                    triggerRadiusMeters = stableRemoteId.triggerRadiusMeters,
                    isOriginal = false,
                    remoteId = stableRemoteId.remoteId,
                    updatedAt = now,
                    title = stableRemoteId.title,
                    altitudeMeters = stableRemoteId.altitudeMeters,
                )
            }
            db.poiDao().insertAll(entities)
        }
    }

    fun acceptAutoTrim() {
        intent {
            val stateRef = EditorStateRef(this)
            val current = stateRef.value
            val trip = current.workingTrip ?: return@intent
            // Without a pending suggestion, accepting does nothing.
            val suggestion = current.autoTrimSuggestion ?: return@intent
            val trimmed = TripEditor.applyAutoTrim(trip, suggestion)
            // The applied trim shortens the track itself, so the trim sliders return to the full
            // range. The suggestion is cleared so it is not offered again, and the stitch
            // fractions are kept.
            stateRef.value =
                current.copy(
                    workingTrip = trimmed,
                    trimStartFraction = 0f,
                    trimEndFraction = 1f,
                    editedPois = trimmed.pois,
                    hasUnsavedChanges = true,
                    autoTrimSuggestion = null,
                )
            recalcLivePreview()
        }
    }

    fun dismissAutoTrim() {
        // Dismissing goes to the top-level dismissAutoTrim, which receives this pipeline context.
        intent { dismissAutoTrim(this) }
    }

    fun deleteTrip() {
        intent {
            withContext(Dispatchers.IO) {
                // Deleted is emitted only after the local delete finishes on the IO thread.
                deleteTripLocal()
            }
            action(TripEditorAction.Deleted)
        }
    }

    fun resetToOriginal() {
        intent {
            val stateRef = EditorStateRef(this)
            val current = stateRef.value
            val trip = current.workingTrip ?: return@intent
            // When no title was loaded, the working title is normalized against itself, so a blank
            // working title becomes the fixed default.
            val originalTitle = (current.rawTripTitle ?: trip.title).normalizedTripTitle(fallback = trip.title)
            val restored =
                trip.copy(
                    title = originalTitle,
                    coverPhotoUri = current.rawCoverPhotoUri,
                    trackPoints = current.rawTrackPoints,
                    pois = current.rawPois,
                )
            // The raw baseline replaces the track, POIs, cover and title. Sliders, stitch markers
            // and the POI stitch pair start over, and display mode goes to FULL_TRACK whatever was
            // stored.
            stateRef.value =
                current.copy(
                    workingTrip = restored,
                    hasUnsavedChanges = true,
                    trimStartFraction = 0f,
                    trimEndFraction = 1f,
                    stitchStartFraction = 0.5f,
                    stitchEndFraction = 0.5f,
                    stitchStartPoiIndex = 0,
                    stitchEndPoiIndex = if (current.rawPois.size > 1) 1 else 0,
                    displayMode = DisplayMode.FULL_TRACK,
                    editedPois = current.rawPois,
                    autoTrimSuggestion = TripEditor.suggestAutoTrim(restored),
                )
            // Only the title is written to storage here; the other restored fields stay in state,
            // and hasUnsavedChanges marks them as unsaved.
            withContext(Dispatchers.IO) { resetToOriginalTitle(originalTitle) }
            // The preview is rebuilt from the restored track after the title write.
            recalcLivePreview()
        }
    }

    internal suspend fun enqueuePublicResyncIfNeeded(trip: Trip) {
        // Only a trip whose stored status is "public" is queued, and the result of the enqueue
        // call is not looked at here.
        if (trip.status == "public") {
            syncRepository.enqueuePublish(tripId)
        }
    }

    fun saveDraft() {
        intent {
            // A draft save stores the trip with status "draft" and never queues publishing.
            save("draft")
        }
    }

    fun postToFeed() {
        intent {
            // Posting is the same save with status "public", plus a readiness check and a publish
            // request.
            save("public")
        }
    }

    // Writes the trimmed and edited trip to the local database; a "public" save also queues it for publishing.
    private suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.save(
        targetStatus: String,
    ) {
        val stateRef = EditorStateRef(this)
        val s = stateRef.value
        val trip = s.workingTrip ?: return
        // isSaving is set before any work, and each path below clears it again.
        stateRef.value = s.copy(isSaving = true)
        try {
            val now = System.currentTimeMillis()
            // maxIdx is the last track index, or 0 for an empty track.
            val maxIdx = trip.trackPoints.lastIndex.coerceAtLeast(0)
            // Fractions become indices by truncation. For 101 points trimmed 0.1 to 0.9, the range
            // is 10 to 90.
            val trimmed = TripEditor.trimTrack(
                trip.copy(pois = s.editedPois),
                TrimRange((s.trimStartFraction * maxIdx).toInt(), (maxIdx * s.trimEndFraction).toInt()),
            )
            // The trip type chosen in the editor is written onto the final trip, because the
            // display mode step starts from the trimmed trip.
            val finalTrip = TripEditor.applyDisplayMode(trimmed, s.displayMode).copy(tripType = s.tripType)
            // Readiness is checked before anything is written, so a blocked publish leaves storage
            // unchanged. The flag is reset from the snapshot taken before saving.
            if (targetStatus == "public") {
                val publishIssue = finalTrip.serverRoutePublishReadinessIssue()
                if (publishIssue != null) {
                    stateRef.value = s.copy(isSaving = false)
                    action(TripEditorAction.ShowToast(TripEditorMessage.PublishReadinessBlocked(publishIssue)))
                    return
                }
            }
            withContext(Dispatchers.IO) {
                // Old edited points are removed first, so the stored edited track is exactly the
                // trimmed one.
                db.trackPointDao().deleteEditedPointsForTrip(tripId)
                // The trimmed track, also for a POI-only save, so switching back keeps the edits.
                val editedTrackRows = trimmed.trackPoints.map { point ->
                    TrackPoint(
                        tripId = tripId,
                        lat = point.lat,
                        lon = point.lon,
                        timestamp = point.timestamp,
                        isOriginal = false,
                    )
                }
                // An empty track leaves no edited rows, and loading then falls back to the
                // original points.
                if (editedTrackRows.isNotEmpty()) {
                    db.trackPointDao().insertAll(editedTrackRows)
                }
                db.poiDao().deleteEditedPOIsForTrip(tripId)
                // POIs come from the final trip after the display mode is applied, while the track
                // rows come from the trimmed trip.
                val editedPoiRows = finalTrip.pois.mapIndexed { index, point ->
                    val stablePoi = point.withStableTripPoiRemoteId(tripId, index)
                    POI(
                        tripId = tripId,
                        lat = stablePoi.lat,
                        lon = stablePoi.lon,
                        type = stablePoi.type,
                        note = stablePoi.note,
                        photoUri = stablePoi.photoUri,
                        timestamp = stablePoi.timestamp,
                        orderIndex = index,
                        triggerRadiusMeters = stablePoi.triggerRadiusMeters,
                        isOriginal = false,
                        remoteId = stablePoi.remoteId,
                        updatedAt = now,
                        title = stablePoi.title,
                        altitudeMeters = stablePoi.altitudeMeters,
                    )
                }
                if (editedPoiRows.isNotEmpty()) {
                    db.poiDao().insertAll(editedPoiRows)
                }
                // If the trip row is gone, the points and POIs are still written and the route
                // artifact is still refreshed, but no trip fields change.
                val dbTrip = db.tripDao().getTripById(tripId)
                if (dbTrip != null) {
                    // A blank edited title falls back to the stored title, as in
                    // normalizedTripTitle.
                    val persistedTitle = finalTrip.title.normalizedTripTitle(dbTrip.title)
                    // A public save marks the row pending upload and keeps its last sync time. A
                    // draft save marks it local only and clears that time.
                    db.tripDao().updateTrip(
                        dbTrip.copy(
                            title = persistedTitle,
                            coverPhotoUri = finalTrip.coverPhotoUri,
                            startTime = finalTrip.startTime,
                            endTime = finalTrip.endTime,
                            status = targetStatus,
                            displayMode = s.displayMode.name,
                            tripType = s.tripType.name,
                            updatedAt = now,
                            syncState = if (targetStatus == "public") "pending_upload" else "local_only",
                            syncError = null,
                            lastSyncedAt = if (targetStatus == "public") dbTrip.lastSyncedAt else null,
                        )
                    )
                }
                // The route artifact is refreshed inside the same IO block, after all rows are
                // written.
                userDataSyncLocalRepository.refreshTripRouteArtifact(tripId, "editor_save")
            }
            val message: TripEditorMessage = if (targetStatus != "public") {
                TripEditorMessage.DraftSaved
            } else {
                // The enqueue returns a Result. A failed enqueue still completes the save, with a
                // different message.
                val enqueueResult = withContext(Dispatchers.IO) {
                    syncRepository.enqueuePublish(tripId)
                }
                if (enqueueResult.isSuccess) {
                    TripEditorMessage.PublishQueued
                } else {
                    TripEditorMessage.PublishQueueFailed
                }
            }
            // The saved rows now use these photos, so later replacements keep their files.
            stateRef.value = stateRef.value.copy(persistedPhotoUris = stateRef.value.persistedPhotoUris + finalTrip.pois.mapNotNull { it.photoUri } + listOfNotNull(finalTrip.coverPhotoUri))
            // The flags are cleared only after every write and the enqueue have finished.
            stateRef.value = stateRef.value.copy(isSaving = false, hasUnsavedChanges = false)
            action(TripEditorAction.SaveCompleted(message))
        } catch (e: CancellationException) {
            // Cancellation is passed on instead of being reported as a failed save.
            throw e
        } catch (e: Exception) {
            // If the coroutine was cancelled while another exception arrived, ensureActive throws
            // the cancellation, and no failure toast is shown.
            currentCoroutineContext().ensureActive()
            stateRef.value = stateRef.value.copy(isSaving = false)
            action(TripEditorAction.ShowToast(TripEditorMessage.SaveFailed))
        }
    }
}

// Rebuilds the active, grey and stitched preview paths from the trim/stitch fractions
// and recomputes the preview statistics.
internal fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.recalcLivePreview() {
    val _state = EditorStateRef(this)
    val s = _state.value
    val trip = s.workingTrip ?: return
    val points = trip.trackPoints
    // With no track points, all paths are cleared and only the statistics are recomputed.
    if (points.isEmpty()) {
        val preview = TripEditor.recalculateStatistics(trip)
        _state.value = s.copy(activePathBefore = emptyList(), activePathAfter = emptyList(), greyPathBefore = emptyList(), greyPathAfter = emptyList(), stitchedPath = emptyList(), previewTrip = preview)
        return
    }
    // Both indices are clamped into the track, and the end is kept at or after the start.
    val startIdx = (s.trimStartFraction * points.lastIndex).toInt().coerceIn(0, points.lastIndex)
    val endIdx = (s.trimEndFraction * points.lastIndex).toInt().coerceIn(startIdx, points.lastIndex)
    val sub = points.subList(startIdx, endIdx + 1)
    if (sub.isEmpty()) {
        var emptyPreview = TripEditor.recalculateStatistics(trip)
        _state.value = s.copy(activePathBefore = emptyList(), activePathAfter = emptyList(), greyPathBefore = emptyList(), greyPathAfter = emptyList(), stitchedPath = emptyList(), previewTrip = emptyPreview)
        return
    }

    // The grey part before the trim includes the start index, so grey and active paths meet at one
    // shared point. For 101 points with trim start 0.2, it is points 0 to 20.
    val greyBeforeRaw = if (startIdx > 0) points.subList(0, startIdx + 1) else emptyList()
    val greyAfterRaw = if (endIdx < points.lastIndex) points.subList(endIdx, points.size) else emptyList()
    // A piece with a single point is dropped instead of simplified.
    val greyBefore = if (greyBeforeRaw.size > 1) MapProcessing.simplifyTrack(greyBeforeRaw) else emptyList()
    val greyAfter = if (greyAfterRaw.size > 1) MapProcessing.simplifyTrack(greyAfterRaw) else emptyList()

    // Stitch fractions index into the trimmed slice, matching the index mapping in applyStitch.
    val stitchStart = (s.stitchStartFraction * sub.lastIndex).toInt().coerceIn(0, sub.lastIndex)
    val stitchEnd = (s.stitchEndFraction * sub.lastIndex).toInt().coerceIn(stitchStart, sub.lastIndex)
    var activeBefore: List<GeoPoint>
    var stitchedPath: List<GeoPoint>
    var activeAfter: List<GeoPoint>
    // A stitched path is drawn only when at least one point lies strictly between the markers.
    // Markers at slice indices 10 and 11, or the equal markers after a stitch, draw a single
    // active path.
    if (stitchEnd > stitchStart + 1) {
        // The three pieces share their boundary points, so the drawn lines join without gaps.
        val beforeSub = sub.subList(0, stitchStart + 1)
        val stitchSub = sub.subList(stitchStart, stitchEnd + 1)
        val afterSub = sub.subList(stitchEnd, sub.size)
        activeBefore = if (beforeSub.size > 1) MapProcessing.simplifyTrack(beforeSub) else beforeSub
        stitchedPath = MapProcessing.simplifyTrack(stitchSub)
        activeAfter = if (afterSub.size > 1) MapProcessing.simplifyTrack(afterSub) else afterSub
    } else {
        val simplifiedSub = MapProcessing.simplifyTrack(sub)
        activeBefore = simplifiedSub
        stitchedPath = emptyList<GeoPoint>()
        activeAfter = emptyList<GeoPoint>()
    }

    // Preview statistics come from the trimmed track with the edited POIs and the current display
    // mode, matching what save would store.
    val trimmed = TripEditor.trimTrack(trip.copy(pois = s.editedPois), TrimRange(startIdx, endIdx))
    val mode = s.displayMode
    val previewTrip = TripEditor.applyDisplayMode(trimmed, mode)
    var updatedPreviewTrip = TripEditor.recalculateStatistics(previewTrip)

    _state.value = s.copy(
        activePathBefore = activeBefore,
        activePathAfter = activeAfter,
        greyPathBefore = greyBefore,
        greyPathAfter = greyAfter,
        stitchedPath = stitchedPath,
        previewTrip = updatedPreviewTrip
    )
}
