package com.example.tripforfun

internal class PendingPoiCameraCaptureFlagSet {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Marks the photo busy and clears any earlier message.
        return thisUpdateState.copy(
            isProcessingPoiPhoto = true,
            errorMessage = null
        )
    }
}
