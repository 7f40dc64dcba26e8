/*
 * Passes the draft's camera target and saved photo to the media repository for deletion.
 */
package com.example.tripforfun

internal fun TripEditorViewModel.dismissMapPoiEditor(state: EditorUiState) {
    mediaRepository.deleteCameraTarget(state.mapPoiCameraTarget)
    mediaRepository.deleteSavedPhoto(state.mapPoiDraft.photoUri)
}
