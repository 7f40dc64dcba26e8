/*
 * Drives the trip recording home screen through a FlowMVI store, where intents go to
 * TripRecordingIntentHandler and come back into the suspend extensions declared here. Starting a
 * trip writes a Trip row through Room and then starts LocationService in the foreground. Stopping
 * moves the trip to pending review and stops that service. Points of interest can be captured
 * while recording: a pending one carries a location, a draft and an optional photo, and its state
 * is persisted so a camera round trip can be resumed. A photo can also be attached to an existing
 * point of interest. Every handled failure goes to reportRecordingFailure, updates state and
 * usually sends a toast action.
 */
package com.example.tripforfun

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlin.collections.emptyMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Context is only a constructor parameter and is not kept. The application context is derived from
 * it, and db defaults to AppDatabase.getInstance built from that application context.
 */
class TripRecordingContainer(
    context: Context,
    internal val db: AppDatabase = AppDatabase.getInstance(context.applicationContext)
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    /**
     * Every repository, service intent and diagnostics report in this class uses this application
     * context.
     */
    internal val appContext = context.applicationContext

    private val mediaRepository = MediaCaptureRepository(appContext)

    internal val myPlacesRepository = MyPlacesRepository(appContext)

    /**
     * Only stopTracking uses it, to refresh the route artifact of the stopped trip.
     */
    private val userDataSyncLocalRepository = UserDataSyncLocalRepository(db)

    override val store: Store<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> = store(
        initial = TripRecordingUiState()
    ) {
        configure {
            name = "TripRecordingStore"
            debuggable = BuildConfig.DEBUG
        }

        // Exceptions not caught inside the pipeline are reported and mapped to StoreErrorUpdate.
        // Returning null tells FlowMVI the exception is handled, so it is not rethrown.
        recover { exception ->
            reportRecordingFailure(
                "recording_store_recover",
                "Trip recording store recovered from an exception.",
                exception
            )
            updateState(StoreErrorUpdate)
            null
        }

        // Runs when the store starts, so a trip still open in the database shows up as recording
        // again.
        init { restoreActiveTrip() }
        // A new handler is built for every intent and invoked with this pipeline context and the
        // intent.
        reduce { intent -> TripRecordingIntentHandler(consume = true, container = this@TripRecordingContainer)(this, intent) }
    }

    /**
     * Four cases follow from the two checks. Tracking in state with no active trip clears
     * tracking. Tracking in state with an active trip changes nothing. Not tracking with no active
     * trip changes nothing. Not tracking with an active trip restores that trip into state.
     */
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.restoreActiveTrip() {
        var alreadyTracking = false
        withState { alreadyTracking = isTracking }
        // Restoring follows Room: a tracked trip that was stopped elsewhere (My Trips) is no longer
        // active there, so Home stops showing it as recording.
        val activeTrip = findActiveTrip(appContext)
        if (activeTrip == null && alreadyTracking) updateState(StopTrackingClearUpdate)
        if (alreadyTracking) return

        if (activeTrip == null) return
        updateState { restoreActiveTrip(this, activeTrip) }
    }

    // Saves the new trip locally, then starts the location service; if the service cannot start,
    // the saved trip is closed and kept as a draft.
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.startTracking(
        tripId: String,
        title: String,
    ) {
        // Clears any earlier tracking message before the database write, so an old message does
        // not sit beside the new outcome.
        updateState { resetTrackingMessage() }

        // runCatching turns an insert exception into a failed Result, so it is handled here and
        // never reaches the recover block.
        val saved = withContext(Dispatchers.IO) {
            runCatching {
                // One timestamp is used for both startTime and updatedAt, so a new trip starts
                // with equal values.
                val now = System.currentTimeMillis()
                db.tripDao().insertTrip(
                    Trip(
                        tripId = tripId,
                        title = title,
                        startTime = now,
                        updatedAt = now,
                    ),
                )
            }
        }
        if (saved.isFailure) {
            reportRecordingFailure(
                category = "recording_start_db_failed",
                message = "Failed to create local recording trip.",
                throwable = saved.exceptionOrNull(),
                metadata = mapOf("tripIdPresent" to tripId.isNotBlank().toString()),
            )
            updateState { trackingStartFailedState() }
            return
        }

        // startForegroundService can throw, for example when the platform refuses a foreground
        // service start. The Result records that outcome.
        val serviceStarted = runCatching {
            val intent = Intent(appContext, LocationService::class.java).apply {
                // The service receives the trip id through the "trip_id" extra.
                putExtra("trip_id", tripId)
            }
            ContextCompat.startForegroundService(appContext, intent)
        }
        // State only switches to tracking after the row is saved and the service start has not
        // thrown.
        if (serviceStarted.isSuccess) {
            updateState { trackingStartedState(tripId = tripId, title = title) }
        } else {
            reportRecordingFailure(
                category = "recording_start_service_failed",
                message = "Failed to start foreground location service.",
                throwable = serviceStarted.exceptionOrNull(),
                metadata = mapOf("tripIdPresent" to tripId.isNotBlank().toString()),
            )
            withContext(Dispatchers.IO) {
                // If the row is gone, nothing is updated, but the service-failed state is still
                // applied below.
                db.tripDao().getTripById(tripId)?.let { trip ->
                    val now = System.currentTimeMillis()
                    db.tripDao().updateTrip(
                        trip.copy(
                            endTime = now,
                            status = "draft",
                            updatedAt = now,
                        ),
                    )
                }
            }
            updateState { trackingStartServiceFailedState() }
        }
    }

    /**
     * Reads the current trip id from state. With none, it returns before touching the database or
     * stopping the service.
     */
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.stopTracking() {
        var tripId: String? = null
        withState { tripId = captureCurrentTripId() }
        val activeTripId = tripId ?: return

        // Move the recorded trip into pending review and refresh its route artifact off the main thread.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // A missing row still counts as success, so the service is stopped and tracking is
                // cleared as normal.
                val trip = db.tripDao().getTripById(activeTripId)
                if (trip != null) {
                    val pendingReview = trip.asPendingReview(System.currentTimeMillis())
                    db.tripDao().updateTrip(pendingReview)
                    userDataSyncLocalRepository.refreshTripRouteArtifact(pendingReview.tripId, "recording_stop")
                }
            }
        }

        // The service is stopped whatever the database write did, so a failed stop never leaves it
        // recording.
        appContext.stopService(Intent(appContext, LocationService::class.java))
        // A failed write leaves the trip's row as it was. StopFailedUpdate is applied instead of
        // StopTrackingClearUpdate.
        if (result.isFailure) {
            reportRecordingFailure(
                "recording_stop_db_failed",
                "Failed to stop local recording trip.",
                result.exceptionOrNull(),
                mapOf("tripIdPresent" to activeTripId.isNotBlank().toString()),
            )
            updateState(StopFailedUpdate)
            return
        }

        updateState(StopTrackingClearUpdate)
    }

    /**
     * Resolves the location for a new point of interest, with a flag in state guarding against
     * overlapping requests.
     */
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.preparePoi() {
        var tripId: String? = null
        var preparing = false
        withState {
            tripId = currentTripId
            preparing = isPreparingPoi
        }
        // Ignore repeated requests while a location is already being resolved.
        if (preparing) return

        updateState { markPoiPreparing(this) }
        // tripId may be null when no trip is current, and it is passed through as is.
        val resolvedLocation = resolvePendingPoiLocation(appContext, tripId)
        // The preparing flag is cleared on failure, so a later request is not ignored by the guard
        // above.
        if (resolvedLocation == null) {
            updateState { clearPoiPreparing(this) }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.PoiLocationCaptureFailed))
            return
        }
        updateState { applyResolvedPoiLocation(this, resolvedLocation, tripId) }
    }

    /**
     * Restores state after the pending capture was reloaded. For example, with tripId "t1" no
     * database lookup happens, currentTripId becomes "t1" and currentTripTitle becomes null.
     */
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.restorePendingPoiCapture(
        tripId: String?,
        location: PendingPoiLocation?,
        draft: PoiEditorDraft?,
    ) {
        // Without a saved trip id, fall back to whatever trip is still active.
        val restoredTrip = if (tripId == null) findActiveTrip(appContext) else null
        val restoredTripId = tripId ?: restoredTrip?.tripId
        updateState {
            val restoredState = copy(
                currentTripId = restoredTripId,
                currentTripTitle = restoredTrip?.title,
                errorMessage = null,
            )
            // The dialog reopens only when both a location and a draft were restored. Otherwise
            // only the trip fields and the cleared error are applied.
            if (location == null || draft == null) {
                restoredState
            } else {
                // The POI editor opens again with the restored draft.
                restoredState.copy(
                    pendingPoiLocation = location,
                    poiDraft = draft,
                    pendingPoiTripId = restoredTripId,
                    showPoiDialog = true,
                )
            }
        }
    }

    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.importPendingPoiPhotoFromSource(
        sourcePhotoUri: String,
    ) {
        // Clearing the camera request lets the imported gallery photo replace any earlier camera
        // request.
        updateState {
            copy(
                isProcessingPoiPhoto = true,
                pendingPoiCameraTarget = null,
                errorMessage = null,
            )
        }
        // The gallery source is copied through the media repository, and only the resulting
        // photoUri is attached.
        when (val importResult = mediaRepository.importGalleryPhoto(sourcePhotoUri)) {
            is MediaImportResult.Success -> {
                // All restored arguments are null, so applyPendingPoiPhoto takes trip, location
                // and draft from the current state.
                applyPendingPoiPhoto(importResult.photoUri, null, null, null)
                updateState { afterPendingPoiGalleryPhotoImported() }
            }
            is MediaImportResult.Failure -> {
                reportRecordingFailure(
                    "recording_pending_poi_gallery_import_failed",
                    importResult.reason.diagnosticCode,
                    severity = "warning",
                )
                updateState { afterPendingPoiGalleryImportFailed() }
                action(TripRecordingAction.ShowToast(TripRecordingMessage.MediaImportFailed(importResult.reason)))
            }
        }
    }

    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.preparePendingPoiCameraCapture() {
        var snapshot: TripRecordingUiState? = null
        withState { snapshot = this }
        val state = snapshot ?: return
        // The "camera_poi_" prefix marks pending captures, and "camera_poi_live_" is used for
        // existing ones.
        val cameraTarget = mediaRepository.createCameraRequest("camera_poi_")
        // A trip id already tied to the pending capture wins over the current trip id.
        val pendingTripId = state.pendingPoiTripId ?: state.currentTripId
        // Persist the pending capture before the camera is launched.
        persistPendingPoiCapture(
            appContext,
            pendingTripId,
            state.pendingPoiLocation,
            state.poiDraft,
            cameraTarget.uriString,
            cameraTarget.filePath,
            cameraTarget.displayName,
            cameraTarget.startedAtMillis,
            cameraTarget.isMediaStore,
        )
        // isProcessingPoiPhoto stays true while the camera is open. The launch action below is sent
        // only after the request is stored in state.
        updateState {
            copy(
                pendingPoiCameraTarget = cameraTarget,
                isProcessingPoiPhoto = true,
                errorMessage = null,
            )
        }
        action(TripRecordingAction.LaunchPendingPoiCamera(cameraTarget.uriString))
    }

    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.completePendingPoiCameraCapture(
        result: CameraCaptureResult,
    ) {
        var snapshot: TripRecordingUiState? = null
        withState { snapshot = this }
        val currentState = snapshot ?: return
        // The persisted capture is loaded even when state still has a camera target, because its
        // trip id, location and draft are passed on after a successful import.
        val pending = loadPendingPoiCapture(appContext)
        // Fall back to the camera target stored with the persisted pending capture
        val cameraTarget = currentState.pendingPoiCameraTarget ?: pending?.cameraUriString?.let { uriString ->
            MediaCaptureRequest(
                uriString,
                filePath = pending.cameraFilePath,
                displayName = pending.cameraDisplayName,
                startedAtMillis = pending.cameraStartedAtMillis,
                isMediaStore = pending.cameraIsMediaStore,
            )
        }
        // Neither state nor storage knows where the camera wrote, so there is nothing to import.
        if (cameraTarget == null) {
            updateState { PendingPoiCameraCaptureReset()(this) }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.CameraNoPhoto))
            return
        }

        // The busy flag is set before the import suspends.
        updateState { PendingPoiCameraCaptureFlagSet()(this) }
        when (val saved = mediaRepository.importCameraPhoto(cameraTarget, result, "camera_poi_")) {
            is MediaImportResult.Success -> {
                applyPendingPoiPhoto(
                    saved.photoUri,
                    restoredTripId = pending?.tripId,
                    restoredLocation = pending?.location,
                    restoredDraft = pending?.draft,
                )
                // Only the camera target is removed from the persisted capture, in both outcomes,
                // so the draft and location stay available.
                clearPendingPoiCaptureCameraTarget(appContext)
                updateState { afterPendingPoiCameraPhotoAdded() }
                action(TripRecordingAction.ShowToast(TripRecordingMessage.PendingPoiPhotoAdded))
            }
            is MediaImportResult.Failure -> {
                reportRecordingFailure(
                    category = "recording_pending_poi_camera_import_failed",
                    message = saved.reason.diagnosticCode,
                    metadata = mapOf("cameraResultSuccess" to result.success.toString()),
                    severity = "warning",
                )
                clearPendingPoiCaptureCameraTarget(appContext)
                updateState { afterPendingPoiCameraImportFailed() }
                action(TripRecordingAction.ShowToast(TripRecordingMessage.MediaImportFailed(saved.reason)))
            }
        }
    }

    // Reapplies a pending point-of-interest photo: resolves the trip and location to use,
    // removes a superseded photo and writes the updated draft back into state.
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.applyPendingPoiPhoto(
        photoUri: String?,
        restoredTripId: String? = null,
        restoredLocation: PendingPoiLocation? = null,
        restoredDraft: PoiEditorDraft? = null
    ) {
        var currentState: TripRecordingUiState? = null
        withState { currentState = this }
        val state = currentState ?: return

        // Only look up the active trip when no trip id is known from any other source.
        val fallbackTrip = if (
            restoredTripId == null &&
            state.pendingPoiTripId == null &&
            state.currentTripId == null
        ) {
            findActiveTrip(appContext)
        } else {
            null
        }
        // The first non-null id wins. For example, restoredTripId null, pendingPoiTripId null and
        // currentTripId "a" give "a". The database lookup only ran when all three were null.
        val targetTripId = restoredTripId
            ?: state.pendingPoiTripId
            ?: state.currentTripId
            ?: fallbackTrip?.tripId

        val targetLocation = restoredLocation ?: state.pendingPoiLocation
        val baseDraft = restoredDraft ?: state.poiDraft
        val updatedDraft = baseDraft.copy(photoUri = photoUri)
        // A restored draft's photo counts as the previous one only when it is non-null. For
        // example, restoredDraft with photoUri null and a state draft with "p1" give "p1".
        val previousPhotoUri = restoredDraft?.photoUri ?: state.poiDraft.photoUri

        // The old file is only deleted when a different photo replaces it, so reapplying the same
        // URI keeps its file.
        if (previousPhotoUri != photoUri) {
            withContext(Dispatchers.IO) {
                mediaRepository.deleteSavedPhoto(previousPhotoUri)
            }
        }

        // The persisted capture gets the new draft as well, so a later restore sees the same photo
        // as state.
        updatePendingPoiCaptureDraft(appContext, updatedDraft)

        updateState {
            copy(
                showPoiDialog = true,
                currentTripId = currentTripId ?: fallbackTrip?.tripId,
                pendingPoiTripId = targetTripId,
                pendingPoiLocation = targetLocation,
                poiDraft = updatedDraft
            )
        }
    }

    /**
     * Takes the pipeline as a parameter instead of a receiver, and calls its state and action
     * methods explicitly.
     */
    internal suspend fun saveExistingPoiPhotoFromSource(
        pipeline: PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>,
        poiId: Long,
        sourcePhotoUri: String,
    ) {
        pipeline.updateState { setPoiPhotoFromSource(this) }
        // On success, saveExistingPoiPhoto handles the flags, the toast and cleanup on its own.
        when (val result = mediaRepository.importGalleryPhoto(sourcePhotoUri)) {
            is MediaImportResult.Success -> pipeline.saveExistingPoiPhoto(poiId, result.photoUri)
            is MediaImportResult.Failure -> {
                reportRecordingFailure(
                    category = "recording_existing_poi_gallery_import_failed",
                    message = result.reason.diagnosticCode,
                    severity = "warning",
                    metadata = mapOf("poiIdPresent" to (poiId > 0).toString()),
                )
                pipeline.updateState { clearExistingPoiPhotoFlags(this) }
                pipeline.action(TripRecordingAction.ShowToast(TripRecordingMessage.MediaImportFailed(result.reason)))
            }
        }
    }

    internal suspend fun dismissExistingPoiPhotoChoice(
        pipeline: PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>,
    ) {
        // The pending camera target is read from the state and then deleted off the main thread.
        var target: MediaCaptureRequest? = null
        pipeline.withState {
            // The target is only taken while the choice is showing. Otherwise null goes to
            // deleteCameraTarget.
            target = showExistingPoiPhotoChoice.takeIf { it }?.let { existingPoiCameraTarget }
        }
        withContext(Dispatchers.IO) {
            mediaRepository.deleteCameraTarget(target)
        }
        pipeline.updateState { closeExistingPoiPhotoChoice() }
    }

    /**
     * Creates a camera target for the existing point of interest chosen in state. Without a chosen
     * id, nothing is created or launched.
     */
    internal suspend fun prepareExistingPoiCameraCapture(
        pipeline: PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>,
    ) {
        var poiId: Long? = null
        pipeline.withState { poiId = existingPoiPhotoTargetId }
        if (poiId == null) return
        val request = mediaRepository.createCameraRequest("camera_poi_live_")
        // The target is stored before the launch action, so completeExistingPoiCameraCapture can
        // read it back from state.
        pipeline.updateState { storeExistingPoiCameraTarget(request) }
        pipeline.action(TripRecordingAction.LaunchExistingPoiCamera(request.uriString))
    }

    // Imports a camera photo taken for an existing point of interest and saves it, or reports why it could not be used.
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.completeExistingPoiCameraCapture(
        result: CameraCaptureResult
    ) {
        var poiId: Long? = null
        var pendingTarget: MediaCaptureRequest? = null
        withState {
            poiId = existingPoiPhotoTargetId
            pendingTarget = existingPoiCameraTarget
        }
        val candidatePoiId = poiId
        val target = pendingTarget
        // Both the point of interest id and the camera target are needed. If either is missing,
        // the capture state is cleared and the no-photo toast is shown.
        if (candidatePoiId == null || target == null) {
            updateState { ExistingPoiCameraCaptureClear()(this) }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.CameraNoPhoto))
            return
        }

        // The save is marked busy and old errors are cleared before the import suspends.
        updateState { ExistingPoiCameraCaptureFlagSet()(this) }
        when (
            val importResult = mediaRepository.importCameraPhoto(
                target = target,
                result = result,
                fallbackPrefix = "camera_poi_live_"
            )
        ) {
            is MediaImportResult.Success -> {
                saveExistingPoiPhoto(
                    poiId = candidatePoiId,
                    photoUri = importResult.photoUri
                )
            }
            is MediaImportResult.Failure -> {
                reportRecordingFailure(
                    category = "recording_existing_poi_camera_import_failed",
                    message = importResult.reason.diagnosticCode,
                    severity = "warning",
                    metadata = mapOf(
                        "poiIdPresent" to (candidatePoiId > 0L).toString(),
                        "cameraResultSuccess" to result.success.toString()
                    )
                )
                // The saving flag is reset here so a failed import does not leave the photo stuck
                // in the saving state.
                updateState { ExistingPoiCameraCaptureReset()(this) }
                action(
                    TripRecordingAction.ShowToast(
                        TripRecordingMessage.MediaImportFailed(importResult.reason)
                    )
                )
            }
        }
    }

    /**
     * Links an already imported photo to the point of interest in the database. On failure, the
     * photo file is removed so it is not left unreferenced.
     */
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.saveExistingPoiPhoto(
        poiId: Long,
        photoUri: String
    ) {
        val saveResult = withContext(Dispatchers.IO) {
            // The DAO call runs on IO. runCatching turns its exception into the failure branch
            // instead of passing it to recover.
            runCatching { db.poiDao().updatePoiPhoto(poiId, photoUri) }
        }
        saveResult.onSuccess {
            updateState { clearExistingPoiPhoto(this) }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.ExistingPoiPhotoAdded))
        }.onFailure { throwable ->
            // The photo could not be linked to the POI, so its stored file is discarded.
            withContext(Dispatchers.IO) {
                mediaRepository.deleteSavedPhoto(photoUri)
            }
            reportRecordingFailure(
                "recording_existing_poi_photo_save_failed",
                "Failed to save existing POI photo.",
                throwable,
                mapOf(
                    "poiIdPresent" to (poiId > 0L).toString()
                )
            )
            // The photo target is cleared on both outcomes.
            updateState { clearPoiPhotoFromSourceFlags(this) }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.ExistingPoiPhotoSaveFailed))
        }
    }

    /**
     * Saves the pending point of interest. It resolves a trip id and a location first, and every
     * early exit leaves state updated and a toast sent.
     */
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.savePendingPoi(
        draft: PoiEditorDraft
    ) {
        var stateSnapshot: TripRecordingUiState? = null
        withState { stateSnapshot = this }
        val state = stateSnapshot ?: return
        // A save already in progress makes repeated submits no-ops.
        if (state.isSavingPoi) return
        // Keep the photo already attached in the editor state when the submitted draft has none.
        val safeDraft = if (draft.photoUri.isNullOrBlank() && !state.poiDraft.photoUri.isNullOrBlank()) {
            draft.copy(photoUri = state.poiDraft.photoUri)
        } else {
            draft
        }
        updateState { setPendingPoiFlag(this) }
        // The active trip is only looked up when state knows no trip id at all.
        val restoredTrip = if (state.pendingPoiTripId == null && state.currentTripId == null) {
            findActiveTrip(appContext)
        } else {
            null
        }
        val tripId = state.pendingPoiTripId ?: state.currentTripId ?: restoredTrip?.tripId
        // A resolved trip with no current trip restores the trip into state. Otherwise, a missing
        // pending trip id is set from tripId, which may be null.
        if (state.currentTripId == null && tripId != null) {
            updateState { restoreTripState(this, tripId, restoredTrip) }
        } else if (state.pendingPoiTripId == null) {
            updateState { setTripId(this, tripId) }
        }
        // A location already in state is used as is. Otherwise it is resolved now for tripId.
        val resolvedLocation = state.pendingPoiLocation ?: resolvePendingPoiLocation(appContext, tripId)
        if (resolvedLocation == null) {
            reportRecordingFailure(
                category = "recording_pending_poi_location_missing",
                message = "Failed to resolve pending POI location.",
                metadata = mapOf(
                    "hasTripId" to (tripId != null).toString(),
                    "hasPendingTripId" to (state.pendingPoiTripId != null).toString(),
                    "hasCurrentTripId" to (state.currentTripId != null).toString()
                ),
                severity = "warning"
            )
            updateState { clearPendingPoiState(this) }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.PendingPoiLocationMissing))
            return
        }
        updateState { setPendingPoiLocation(this, resolvedLocation) }
        val result = withContext(Dispatchers.IO) {
            // getOrThrow inside runCatching merges a failed Result from savePendingPoiResult and
            // any thrown exception into one Result.
            runCatching { savePendingPoiResult(safeDraft, tripId, resolvedLocation).getOrThrow() }
        }
        result.onFailure { error ->
            reportRecordingFailure(
                category = "recording_pending_poi_save_failed",
                message = "Failed to save pending POI.",
                throwable = error,
                metadata = mapOf(
                    "hasTripId" to (tripId != null).toString(),
                    "draftHasPhoto" to (!safeDraft.photoUri.isNullOrBlank()).toString(),
                    "draftType" to safeDraft.type
                )
            )
            // The draft and its photo stay in place after a failed save, so the user can try
            // again.
            updateState { setPendingPoiSaveFailed(this) }
            return
        }
        // deletePhoto is false because the saved draft carried the photo URI, so the file is kept.
        clearPendingPoiDraft(deletePhoto = false)
        action(TripRecordingAction.ShowToast(TripRecordingMessage.PoiSaved))
    }

    /**
     * Adds the fixed screen name "trip_recording_home" to every report. Severity defaults to
     * "error", and callers pass "warning" for import and location problems.
     */
    private fun reportRecordingFailure(
        category: String,
        message: String,
        throwable: Throwable? = null,
        metadata: Map<String, String> = emptyMap(),
        severity: String = "error",
    ) {
        AppNonfatalDiagnosticsReporter.report(
            context = appContext,
            category = category,
            screen = "trip_recording_home",
            message = message,
            throwable = throwable,
            metadata = metadata,
            severity = severity,
        )
    }

    // Drops the pending point-of-interest draft; the saved photo is deleted first unless told otherwise.
    internal suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.clearPendingPoiDraft(
        deletePhoto: Boolean = true,
    ) {
        // With deletePhoto false, the photo file is left alone and only state and the persisted
        // capture are cleared.
        if (deletePhoto) {
            var photoUri: String? = null
            // The URI is read before updateState clears the draft. It is null when the draft has
            // no photo.
            withState { photoUri = poiDraft.photoUri }
            withContext(Dispatchers.IO) {
                mediaRepository.deleteSavedPhoto(photoUri)
            }
        }
        // Removes the persisted pending capture, so a later restore cannot bring the dropped point
        // of interest back.
        clearPendingPoiCapture(appContext)
        // The dialog and its draft are reset along with the capture, so no dialog is left showing
        // for the dropped point of interest.
        updateState { ClearPendingPoiDraftReset()(this) }
    }

}
