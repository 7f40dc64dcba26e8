package com.example.tripforfun

internal class ExistingPoiCameraCaptureFlagSet {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Enables launch and drops any stale save status. The targets stay untouched.
        return thisUpdateState.copy(
            isExistingPoiCameraLaunchEnabled = true,
            poiSaveStatus = null
        )
    }
}
