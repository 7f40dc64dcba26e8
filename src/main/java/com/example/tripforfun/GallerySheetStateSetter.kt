package com.example.tripforfun

/** Forwards a new gallery sheet state to [TripDetailViewModel.setGallerySheetState]. */
internal class GallerySheetStateSetter(
    private val viewModel: TripDetailViewModel,
) : (GallerySheetState) -> Unit {
    /**
     * Lets the view model method be passed as a plain callback.
     */
    override fun invoke(state: GallerySheetState) =
        viewModel.setGallerySheetState(state)
}
