package com.example.tripforfun

internal class PendingPoiCameraCaptureFlagSet {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Turns on camera launch and clears any earlier save status.
        return thisUpdateState.copy(
            isPendingPoiCameraLaunchEnabled = true,
            poiSaveStatus = null
        )
    }
}
