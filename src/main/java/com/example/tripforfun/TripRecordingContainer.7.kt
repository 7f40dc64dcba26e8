package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    private val mediaRepository: MediaCaptureRepository,
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    private suspend fun saveExistingPoiPhotoFromSource(
        pipeline: PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>,
        poiId: Long,
        sourcePhotoUri: String,
    ) {
        pipeline.updateState { copy(isProcessing = true) }
        when (val result = mediaRepository.importGalleryPhoto(sourcePhotoUri)) {
            is MediaImportResult.Success -> saveExistingPoiPhoto(pipeline, poiId, result.photoUri)
            is MediaImportResult.Failure -> {
                // Only whether the id is positive is reported, not the id itself.
                reportRecordingFailure(
                    event = "recording_existing_poi_gallery_import_failed",
                    message = result.reason.diagnosticCode,
                    level = "warning",
                    extras = mapOf("poiIdPresent" to (poiId > 0).toString()),
                )
                // Only this branch clears the flag set above; the success branch does not clear it
                // here.
                pipeline.updateState { copy(isProcessing = false) }
                pipeline.action(TripRecordingAction.ShowToast(TripRecordingMessage.MediaImportFailed(result.reason)))
            }
        }
    }

    private suspend fun dismissExistingPoiPhotoChoice(
        pipeline: PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>,
    ) {
        // The pending camera target is read from the state and then deleted off the main thread.
        var target: MediaCaptureRequest? = null
        pipeline.withState {
            // The target is taken only while the photo choice is showing; otherwise null is passed
            // to the delete call.
            target = showExistingPoiPhotoChoice.takeIf { it }?.let { cameraRequest }
        }
        withContext(Dispatchers.IO) {
            mediaRepository.deleteCameraTarget(target)
        }
        pipeline.updateState { copy(showExistingPoiPhotoChoice = false, cameraRequest = null) }
    }

    private suspend fun prepareExistingPoiCameraCapture(
        pipeline: PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>,
    ) {
        var poiId: Long? = null
        pipeline.withState { poiId = existingPoiChoicePoiId() }
        // Without an existing POI choice, no camera request is created and the state stays
        // unchanged.
        if (poiId == null) return
        val request = mediaRepository.createCameraRequest("camera_poi_live_")
        // The request is stored in state before the launch action, so dismissing the choice can
        // find and delete its target.
        pipeline.updateState {
            copy(
                cameraLaunching = false,
                processingState = RecordingLiveState.ProcessingLive.toUi(),
                cameraRequest = request,
            )
        }
        pipeline.action(TripRecordingAction.LaunchExistingPoiCamera(request.uriString))
    }

}
