package com.example.tripforfun

import android.content.Context

/**
 * Starts tracking under a generated name without showing the name dialog.
 */
private suspend fun startAutoNamedTrip(
    context: Context,
    tripId: String,
    recordingViewModel: TripRecordingViewModel
) {
    startTripTracking(
        viewModel = recordingViewModel,
        tripId = tripId,
        tripName = generateAutoTripName(context)
    )
}
