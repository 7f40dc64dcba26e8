/*
 * Deletes the old map POI photo through the media repository.
 */
package com.example.tripforfun

internal suspend fun TripEditorViewModel.completeMapPoiCameraCaptureCleanup(oldPhotoUri: String?) {
    mediaRepository.deleteSavedPhoto(oldPhotoUri)
}
