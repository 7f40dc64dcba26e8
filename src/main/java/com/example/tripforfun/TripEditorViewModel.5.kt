package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.dsl.LambdaIntent
import pro.respawn.flowmvi.dsl.intent

class TripEditorViewModel(
    container: TripEditorContainer,
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>(
    container,
) {
    private val mediaRepository = container.mediaCaptureRepository

    fun prepareMapPoiCameraCapture() = intent {
        val state = EditorStateRef(this)
        val currentState = state.value
        // A capture is only prepared while the POI dialog is shown; otherwise the call does
        // nothing.
        if (!currentState.showMapPoiDialog) return@intent
        val request = mediaRepository.createCameraRequest(fileNamePrefix = "camera_poi_")
        // The request is stored so the completion step can find it.
        state.value = currentState.copy(mapPoiCameraTarget = request, isSaving = false)
        action(TripEditorAction.LaunchMapPoiCamera(requestUriString = request.uriString))
    }

    fun completeMapPoiCameraCapture(result: CameraCaptureResult) = intent {
        val state = EditorStateRef(this)
        val currentState = state.value
        val request = currentState.mapPoiCameraTarget
        // With no pending request, only a toast is shown and isSaving is left as it was.
        if (request == null) {
            action(TripEditorAction.ShowToast(TripEditorMessage.CameraNoPhoto))
            return@intent
        }
        // Captured before the import so the old photo can be cleared once the new one is in. On
        // failure it is left untouched, so the draft keeps its previous photo.
        val previousPhotoUri = currentState.mapPoiDraft.photoUri
        state.value = currentState.copy(isSaving = true)
        val importResult = mediaRepository.importCameraPhoto(
            request = request,
            result = result,
            fileNamePrefix = "camera_poi_",
        )
        when (importResult) {
            is MediaImportResult.Success -> {
                withContext(Dispatchers.IO) {
                    clearReplacedMapPoiPhoto(previousPhotoUri)
                }
                // Re-read state after the suspending import and IO work, so changes made meanwhile
                // are kept rather than overwritten by the stale snapshot.
                val latestState = state.value
                state.value = latestState.copy(
                    mapPoiDraft = latestState.mapPoiDraft.copy(photoUri = importResult.photoUri),
                    mapPoiCameraTarget = null,
                    isSaving = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MapPoiPhotoAdded))
            }

            is MediaImportResult.Failure -> {
                // The target is cleared on failure too, so a repeated completion reports
                // CameraNoPhoto.
                state.value = state.value.copy(
                    mapPoiCameraTarget = null,
                    isSaving = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MediaImportFailed(reason = importResult.reason)))
            }
        }
    }

    fun saveMapPoiDraft(draft: PoiEditorDraft) = intent {
        action(TripEditorAction.SaveMapPoiDraft(draft = draft))
    }

    fun importEditorPhotoFromGallery(targetIndex: Int, sourceUriString: String) = intent {
        val state = EditorStateRef(this)
        val currentState = state.value
        // Both result branches reset isSaving.
        state.value = currentState.copy(isSaving = true)
        val importResult = mediaRepository.importGalleryPhoto(sourceUriString = sourceUriString)
        when (importResult) {
            is MediaImportResult.Success -> {
                replaceEditorPhoto(
                    state,
                    targetIndex,
                    importResult.photoUri,
                )
                state.value = state.value.copy(
                    isSaving = false,
                )
            }

            is MediaImportResult.Failure -> {
                state.value = state.value.copy(
                    isSaving = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MediaImportFailed(reason = importResult.reason)))
            }
        }
    }

}
