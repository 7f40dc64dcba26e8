package com.example.tripforfun

import android.content.Context
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    context: Context,
    private val mediaRepository: MediaCaptureRepository,
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    private val appContext = context.applicationContext

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.restorePendingPoiCapture(
        tripId: String?,
        location: PendingPoiLocation?,
        draft: PoiEditorDraft?,
    ) {
        // Without a saved trip id, fall back to whatever trip is still active.
        val restoredTrip = if (tripId == null) findActiveTrip(appContext) else null
        // An explicit tripId wins, and the active-trip fields below then become null because the
        // lookup above only runs without one.
        val restoredTripId = tripId ?: restoredTrip?.tripId
        updateState {
            val restoredState = copy(
                currentTripId = restoredTripId,
                status = if (restoredTripId != null) TripRecordingStatus.Loaded else status,
                activeTripStartedAtMillis = restoredTrip?.startedAtMillis,
                activeTripLastKnownAtMillis = restoredTrip?.lastUpdatedAtMillis,
                activeTripPointCount = restoredTrip?.locationPoints?.size,
                activeTripAutoStopTriggered = restoredTrip?.autoStopTriggered,
                poiEditorError = null,
            )
            // Pending POI fields are restored only when both location and draft exist; otherwise
            // only trip fields change.
            if (location == null || draft == null) {
                restoredState
            } else {
                // The photo panel opens if the draft holds either a current or a pending photo
                // URI.
                restoredState.copy(
                    pendingPoiLocation = location,
                    poiDraft = draft,
                    pendingPoiTripId = restoredTripId,
                    poiPhotoPanelExpanded = draft.currentPhotoUri != null || draft.pendingPhotoUri != null,
                )
            }
        }
    }

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.importPendingPoiPhotoFromSource(
        sourcePhotoUri: String,
    ) {
        // Clearing the camera request fields lets the imported gallery photo replace any earlier
        // camera request.
        updateState {
            copy(
                isImportingPoiPhoto = true,
                cameraLaunchRequestUri = null,
                cameraLaunchTempFilePath = null,
                cameraLaunchDisplayName = null,
                cameraLaunchStartedAtMillis = null,
                cameraLaunchMediaStore = false,
                poiEditorError = null,
            )
        }
        when (val importResult = mediaRepository.importGalleryPhoto(sourcePhotoUri)) {
            is MediaImportResult.Success -> {
                // The importing flag stays true until the photo is applied, and it is cleared in
                // both outcomes.
                applyPendingPoiPhoto(importResult.photoUri, null, null, null)
                updateState {
                    copy(
                        isImportingPoiPhoto = false,
                    )
                }
            }
            is MediaImportResult.Failure -> {
                reportRecordingFailure(
                    "recording_pending_poi_gallery_import_failed",
                    importResult.reason.diagnosticCode,
                    severity = "warning",
                )
                updateState {
                    copy(
                        isImportingPoiPhoto = false,
                    )
                }
                // The toast is emitted after the flag clears, so the editor is no longer busy when
                // it appears.
                action(TripRecordingAction.ShowToast(TripRecordingMessage.MediaImportFailed(importResult.reason)))
            }
        }
    }

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.preparePendingPoiCameraCapture() {
        var snapshot: TripRecordingUiState? = null
        withState { snapshot = this }
        // Without a state snapshot, no camera request is created or persisted.
        val state = snapshot ?: return
        val cameraTarget = mediaRepository.createCameraRequest("camera_poi_")
        // Falls back to the current trip when the pending capture has no trip of its own.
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
        // isImportingPoiPhoto stays true while the camera is open. The launch action below is sent
        // only after the request is stored in state.
        updateState {
            copy(
                cameraLaunchTempFilePath = cameraTarget.filePath,
                cameraLaunchRequestUri = cameraTarget.uriString,
                cameraLaunchDisplayName = cameraTarget.displayName,
                cameraLaunchStartedAtMillis = cameraTarget.startedAtMillis,
                cameraLaunchMediaStore = cameraTarget.isMediaStore,
                isImportingPoiPhoto = true,
                poiEditorError = null,
            )
        }
        action(TripRecordingAction.LaunchPendingPoiCamera(cameraTarget.uriString))
    }
}
