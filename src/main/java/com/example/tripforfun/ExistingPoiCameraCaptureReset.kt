package com.example.tripforfun

internal class ExistingPoiCameraCaptureReset {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Resets the id and request as ExistingPoiCameraCaptureClear does, and the saving flag.
        return thisUpdateState.copy(
            existingPoiPhotoTargetId = null,
            existingPoiCameraTarget = null,
            isSavingExistingPoiPhoto = false
        )
    }
}
