package com.example.tripforfun

internal class ExistingPoiCameraCaptureReset {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Resets the same fields as ExistingPoiCameraCaptureClear: id, request and launch flag.
        return thisUpdateState.copy(
            existingPoiPhotoTargetId = null,
            existingPoiCameraTarget = null,
            isExistingPoiCameraLaunchEnabled = false
        )
    }
}
