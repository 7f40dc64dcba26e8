package com.example.tripforfun

import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    private val mediaRepository: MediaCaptureRepository
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {
    // Imports a camera photo taken for an existing point of interest and saves it, or reports why it could not be used.
    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.completeExistingPoiCameraCapture(
        result: CameraCaptureResult
    ) {
        // Both values are read inside withState and copied out, so the import below runs outside
        // the state block on a single snapshot. They are vars only because the lambda assigns
        // them.
        var poiId: Long? = null
        var pendingTarget: MediaCaptureRequest? = null
        withState {
            poiId = editableDraft?.targetEditingPoiId
            pendingTarget = pendingExistingPoiTarget
        }
        // These are copied into vals so the null check below can smart-cast them, which it cannot
        // do for vars captured by a lambda.
        val candidatePoiId = poiId
        val target = pendingTarget
        // Without both a target point and a pending request, nothing is imported. The pending
        // photo and target are cleared so a stale capture is not reused.
        if (candidatePoiId == null || target == null) {
            updateState {
                copy(
                    editableDraft = draft.clearPendingCameraPhoto(),
                    pendingExistingPoiTarget = null,
                    expandedRecord = null
                )
            }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.CameraNoPhoto))
            return
        }

        // The draft is marked saving and old errors and alerts are cleared before the import
        // suspends.
        updateState {
            copy(
                editableDraft = draft.copy(
                    isSaving = true,
                    errorMessage = null
                ),
                saveError = null,
                nearbyAlerts = emptyList(),
                feedbackMessage = RecordingFeedbackMessage.SaveCameraPoiPhotoImporting
            )
        }
        when (
            val importResult = mediaRepository.importCameraPhoto(
                request = target,
                captureResult = result,
                livePrefix = "camera_poi_live_"
            )
        ) {
            is MediaImportResult.Success -> {
                saveExistingPoiPhoto(
                    poiId = candidatePoiId,
                    photoUri = importResult.photoUri
                )
            }
            is MediaImportResult.Failure -> {
                // The extras carry only whether the id is positive, not the id itself.
                reportRecordingFailure(
                    eventName = "recording_existing_poi_camera_import_failed",
                    diagnosticCode = importResult.reason.diagnosticCode,
                    level = "warning",
                    extras = mapOf(
                        "poiIdPresent" to (candidatePoiId > 0L).toString(),
                        "cameraResultSuccess" to result.success.toString()
                    )
                )
                // isSaving is reset here so a failed import does not leave the draft stuck in the
                // saving state.
                updateState {
                    copy(
                        editableDraft = draft.copy(
                            isSaving = false,
                            errorMessage = RecordingFeedbackMessage.SaveCameraPoiPhotoFailed
                        ),
                        feedbackMessage = RecordingFeedbackMessage.SaveCameraPoiPhotoFailed
                    )
                }
                action(
                    TripRecordingAction.ShowToast(
                        TripRecordingMessage.MediaImportFailed(importResult.reason)
                    )
                )
            }
        }
    }
}
