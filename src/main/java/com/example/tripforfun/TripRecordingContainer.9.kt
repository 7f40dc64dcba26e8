package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    val db: AppDatabase,
    private val mediaRepository: MediaCaptureRepository,
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.saveExistingPoiPhoto(
        poiId: Long,
        photoUri: String
    ) {
        // The database write runs on the IO dispatcher, off the caller's thread.
        val saveResult = withContext(Dispatchers.IO) {
            // Any exception from the update is captured and handled in the failure branch instead
            // of propagating out of the pipeline.
            runCatching { db.poiDao().updatePoiPhoto(poiId, photoUri) }
        }
        saveResult.onSuccess {
            updateState { copy(pendingCapturedPhotoPath = "") }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.ExistingPoiPhotoAdded))
        }.onFailure { throwable ->
            // The photo could not be linked to the POI, so its stored file is discarded.
            withContext(Dispatchers.IO) {
                mediaRepository.deleteSavedPhoto(photoUri)
            }
            // The log records only whether the id is positive, not the id itself.
            reportRecordingFailure(
                "recording_existing_poi_photo_save_failed",
                "Failed to save existing POI photo.",
                throwable,
                mapOf(
                    "poiIdPresent" to (poiId > 0L).toString()
                )
            )
            // The pending path is cleared on both outcomes.
            updateState { copy(pendingCapturedPhotoPath = "") }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.ExistingPoiPhotoSaveFailed))
        }
    }
}
