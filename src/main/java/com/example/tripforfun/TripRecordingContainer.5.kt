package com.example.tripforfun

import android.content.Context
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    private val appContext: Context,
    private val mediaRepository: MediaCaptureRepository,
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.completePendingPoiCameraCapture(
        result: CameraCaptureResult,
    ) {
        // The snapshot stays null if the block does not run, and then the method returns without
        // touching state or showing a toast.
        var snapshot: TripRecordingUiState? = null
        withState { snapshot = this }
        val currentState = snapshot ?: return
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
        // With no target from state or disk there is nothing to import, so the pending target is
        // cleared and no import is attempted.
        if (cameraTarget == null) {
            updateState { clearPendingPoiCameraTarget() }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.CameraNoPhoto))
            return
        }

        updateState { startPendingPoiPhotoImport() }
        when (val saved = mediaRepository.importCameraPhoto(cameraTarget, result, "camera_poi_")) {
            is MediaImportResult.Success -> {
                // The trip, location and draft come only from the persisted capture, so they are
                // null when only the in-memory target existed.
                applyPendingPoiPhoto(
                    saved.photoUri,
                    tripId = pending?.tripId,
                    location = pending?.location,
                    draft = pending?.draft,
                )
                // The persisted camera target is cleared on success and on failure, so a finished
                // capture is never imported twice.
                clearPendingPoiCaptureCameraTarget(appContext)
                updateState { completePendingPoiPhotoImport() }
                action(TripRecordingAction.ShowToast(TripRecordingMessage.PendingPoiPhotoAdded))
            }
            is MediaImportResult.Failure -> {
                reportRecordingFailure(
                    event = "recording_pending_poi_camera_import_failed",
                    detail = saved.reason.diagnosticCode,
                    extras = mapOf("cameraResultSuccess" to result.success.toString()),
                    severity = "warning",
                )
                clearPendingPoiCaptureCameraTarget(appContext)
                updateState { failPendingPoiPhotoImport() }
                action(TripRecordingAction.ShowToast(TripRecordingMessage.MediaImportFailed(saved.reason)))
            }
        }
    }
}
