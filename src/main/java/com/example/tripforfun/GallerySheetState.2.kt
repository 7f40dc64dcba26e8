package com.example.tripforfun

/**
 * Galerie-BottomSheet Zustände.
 */
enum class GallerySheetState {
    /**
     * Declared from hidden to expanded, so ordinal grows with sheet height.
     */
    HIDDEN,
    PEEK,
    EXPANDED
}
