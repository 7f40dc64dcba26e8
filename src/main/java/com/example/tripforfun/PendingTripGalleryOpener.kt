/*
 * Opens the feed gallery for a pending trip, titled with its preview title, showing the given
 * photos from the given index.
 */
package com.example.tripforfun

internal class PendingTripGalleryOpener(
    private val feedViewModel: SharedFeedViewModel,
    private val pending: PendingFeedTrip,
) : (List<RemotePoi>, Int) -> Unit {
    override fun invoke(photos: List<RemotePoi>, initialIndex: Int) {
        feedViewModel.openGallery(pending.preview.title, photos, initialIndex)
    }
}
