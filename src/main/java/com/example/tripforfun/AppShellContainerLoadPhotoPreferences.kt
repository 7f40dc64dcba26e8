/*
 * Returns a state copy changing only the camera-photo gallery flag.
 */
package com.example.tripforfun

internal fun AppShellUiState.withPhotoPreferences(saveToGalleryEnabled: Boolean): AppShellUiState {
    return copy(
        saveCameraPhotosToGalleryEnabled = saveToGalleryEnabled,
    )
}
