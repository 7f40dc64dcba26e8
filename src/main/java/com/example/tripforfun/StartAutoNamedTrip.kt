/*
 * Starts tracking the given trip on the recording view model, using a generated name as its title.
 */
package com.example.tripforfun

import android.content.Context

internal suspend fun startAutoNamedTrip(
    context: Context,
    tripId: String,
    recordingViewModel: TripRecordingViewModel
) {
    recordingViewModel.startTracking(
        tripId = tripId,
        title = generateAutoTripName(context)
    )
}
