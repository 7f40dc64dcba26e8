/*
 * Asks the feed view model to load preview photos for its trip, passing on the minimum photo count
 * requested.
 */
package com.example.tripforfun

internal class TripGalleryPreviewLoader(
    private val feedViewModel: SharedFeedViewModel,
    private val trip: RemoteTripSummary,
) : (Int) -> Unit {
    override fun invoke(minPhotoCount: Int) {
        feedViewModel.loadTripGalleryPreview(trip.id, minPhotoCount)
    }
}
