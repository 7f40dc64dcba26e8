/*
 * Builds a state transform that changes only the gallery-saving flag for camera photos.
 */
package com.example.tripforfun

internal fun saveCameraPhotosReducer(
    enabled: Boolean,
): suspend (AppShellUiState) -> AppShellUiState = { state -> state.copy(saveCameraPhotosToGalleryEnabled = enabled) }
