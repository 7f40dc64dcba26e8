package com.example.tripforfun

internal class ExistingPoiCameraCaptureClear {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Target id and request are cleared together, and launching is disabled.
        return thisUpdateState.copy(
            existingPoiPhotoTargetId = null,
            existingPoiCameraTarget = null,
            isExistingPoiCameraLaunchEnabled = false
        )
    }
}
