/*
 * Replaces only the gallery sheet state with the value given at construction, whatever it was
 * before.
 */
package com.example.tripforfun

internal class SetGallerySheetStateUpdate(
    private val sheetState: GallerySheetState,
) : suspend (TripDetailUiState) -> TripDetailUiState {
    override suspend fun invoke(state: TripDetailUiState): TripDetailUiState =
        state.copy(gallerySheetState = sheetState)
}
