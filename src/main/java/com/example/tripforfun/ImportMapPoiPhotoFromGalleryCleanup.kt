/*
 * Deletes the old map POI photo through the media repository after a gallery import.
 */
package com.example.tripforfun

internal suspend fun TripEditorViewModel.importMapPoiPhotoFromGalleryCleanup(oldPhotoUri: String?) {
    mediaRepository.deleteSavedPhoto(oldPhotoUri)
}
