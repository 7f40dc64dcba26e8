/*
 * Passes a new gallery sheet state straight on to the view model.
 */
package com.example.tripforfun

internal class SetGallerySheetStateAction(
    private val receiver: FeedTripDetailViewModel
) : (GallerySheetState) -> Unit {
    override fun invoke(state: GallerySheetState) {
        receiver.setGallerySheetState(state)
    }
}
