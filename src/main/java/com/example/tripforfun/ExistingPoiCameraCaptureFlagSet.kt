package com.example.tripforfun

internal class ExistingPoiCameraCaptureFlagSet {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Marks the photo save busy and drops any stale message. The targets stay untouched.
        return thisUpdateState.copy(
            isSavingExistingPoiPhoto = true,
            errorMessage = null
        )
    }
}
