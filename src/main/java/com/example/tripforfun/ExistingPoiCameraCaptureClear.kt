package com.example.tripforfun

internal class ExistingPoiCameraCaptureClear {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Target id and request are cleared together.
        return thisUpdateState.copy(
            existingPoiPhotoTargetId = null,
            existingPoiCameraTarget = null
        )
    }
}
