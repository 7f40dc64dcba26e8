package com.example.tripforfun

/**
 * Chooses between showing supplied photos and fetching the trip's gallery by id.
 */
internal class TripGalleryOpener(
    private val feedViewModel: SharedFeedViewModel,
    private val trip: RemoteTripSummary,
) : (List<RemotePoi>, Int) -> Unit {
    override fun invoke(photos: List<RemotePoi>, initialIndex: Int) {
        // No preview photos loaded yet: let the view model fetch the whole trip gallery
        if (photos.isEmpty()) {
            feedViewModel.openTripGallery(trip.id, trip.title, initialIndex)
        } else {
            // Photos already in hand open directly, labelled with the trip title.
            feedViewModel.openGallery(trip.title, photos, initialIndex)
        }
    }
}
