package com.example.tripforfun

internal class GalleryOpenState(
    private val title: String,
    private val galleryPhotos: List<RemotePoi>,
    private val safeInitialIndex: Int,
) {
    /**
     * initialIndex is stored as given; the caller has already fitted it to the photos.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        selectedGallery = FeedGallerySelection(
            title = title,
            photos = galleryPhotos,
            initialIndex = safeInitialIndex,
        ),
    )
}
