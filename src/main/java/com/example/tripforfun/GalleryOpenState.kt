package com.example.tripforfun

private class GalleryOpenState(
    private val title: String,
    private val galleryPhotos: List<RemotePoi>,
    private val safeInitialIndex: Int?,
) {
    /**
     * initialIndex is stored as given, null included.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        gallerySelection = FeedGallerySelection(
            title = title,
            photos = galleryPhotos,
            initialIndex = safeInitialIndex,
        ),
    )
}
