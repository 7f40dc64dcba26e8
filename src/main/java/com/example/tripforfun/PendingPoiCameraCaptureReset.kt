package com.example.tripforfun

internal class PendingPoiCameraCaptureReset {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Only the camera request and the photo busy flag reset. The pending location and draft remain.
        return thisUpdateState.copy(
            pendingPoiCameraTarget = null,
            isProcessingPoiPhoto = false
        )
    }
}
