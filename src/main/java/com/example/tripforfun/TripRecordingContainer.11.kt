package com.example.tripforfun

import android.content.Context
import kotlin.collections.emptyMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    private val appContext: Context,
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {
    private val mediaRepository = MediaCaptureRepository(appContext)

    /**
     * Every report from this container uses the "trip_recording_home" scope. Severity defaults to
     * "error".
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
            scope = "trip_recording_home",
            message = message,
            throwable = throwable,
            metadata = metadata,
            severity = severity,
        )
    }

    // Drops the pending point-of-interest draft; the saved photo is deleted first unless told otherwise.
    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.clearPendingPoiDraft(
        deletePhoto: Boolean = true,
    ) {
        if (deletePhoto) {
            var photoUri: String? = null
            // The URI is read before updateState clears the draft. It is null when there is no
            // draft or the draft has no photo.
            withState { photoUri = poiCaptureDraft?.photoUri }
            // File deletion runs on the IO dispatcher, off the pipeline's thread.
            withContext(Dispatchers.IO) {
                mediaRepository.deleteSavedPhoto(photoUri)
            }
        }
        clearPendingPoiCapture(appContext)
        // The reminder dialog and its draft are reset along with the capture draft, so no dialog
        // is left showing for the dropped point of interest.
        updateState {
            copy(
                poiCaptureDraft = null,
                isPoiCaptureActive = false,
                isPoiReminderDialogVisible = false,
                poiReminderDraft = null,
            )
        }
    }

}
