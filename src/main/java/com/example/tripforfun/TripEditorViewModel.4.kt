package com.example.tripforfun

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.dsl.LambdaIntent
import pro.respawn.flowmvi.dsl.intent

class TripEditorViewModel(
    application: Application,
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>(
    container = TripEditorContainer(application),
) {
    private val mediaRepository = container.mediaCaptureRepository

    fun editTripTitle(title: String) = intent {
        val stateRef = EditorStateRef(this)
        val snapshot = stateRef.value
        val current = snapshot.workingTrip ?: return@intent
        // The typed text is shown as is, while the normalized title is saved.
        val persisted = title.normalizedTripTitle(snapshot.rawTripTitle ?: current.title)
        // The trip is marked dirty before the title is written.
        stateRef.value = snapshot.copy(workingTrip = current.copy(title = title), tripTitleDirty = true)
        withContext(Dispatchers.IO) {
            container.repository.updateTripTitle(
                title = persisted,
            )
        }
    }

    fun updateTripTitle(title: String) = intent {
        val stateRef = EditorStateRef(this)
        val current = stateRef.value.workingTrip ?: return@intent
        val persisted = title.normalizedTripTitle(current.title)
        // Unlike editTripTitle, the normalized title is also what the state shows.
        stateRef.value = stateRef.value.copy(workingTrip = current.copy(title = persisted), tripTitleDirty = true)
        withContext(Dispatchers.IO) {
            container.repository.updateTripTitle(
                title = persisted,
            )
        }
    }

    /**
     * Moves one entry by `direction` slots, usually -1 or +1. With [A, B, C], movePoi(2, -1)
     * removes C first, then inserts it at 1, giving [A, C, B]. The insert index applies to the
     * list after the removal.
     */
    fun movePoi(index: Int, direction: Int) = intent {
        val stateRef = EditorStateRef(this)
        val pois = stateRef.value.pois
        val target = index + direction
        // Both the source and the destination must be in range. Otherwise nothing changes, so
        // moving the first entry up or the last entry down is ignored.
        if (index !in pois.indices || target !in pois.indices) return@intent
        stateRef.value = stateRef.value.copy(
            pois = pois.toMutableList().apply { add(target, removeAt(index)) },
        )
    }

    fun updatePoiTitle(index: Int, title: String) = intent {
        val stateRef = EditorStateRef(this)
        val pois = stateRef.value.pois
        // An out-of-range index leaves the list unchanged.
        if (index !in pois.indices) return@intent
        stateRef.value = stateRef.value.copy(
            pois = pois.toMutableList().apply { set(index, get(index).copy(title = title)) },
        )
    }

    fun updatePoiType(index: Int, type: String) = intent {
        val stateRef = EditorStateRef(this)
        val pois = stateRef.value.pois
        if (index !in pois.indices) return@intent
        stateRef.value = stateRef.value.copy(
            pois = pois.toMutableList().apply { set(index, get(index).copy(type = type)) },
        )
    }

    fun updatePoiDescription(index: Int, description: String) = intent {
        val stateRef = EditorStateRef(this)
        val pois = stateRef.value.pois
        if (index !in pois.indices) return@intent
        stateRef.value = stateRef.value.copy(
            pois = pois.toMutableList().apply { set(index, get(index).copy(description = description)) },
        )
    }

    fun openMapPoiEditor(lat: Double, lon: Double) = intent {
        val stateRef = EditorStateRef(this)
        stateRef.value = stateRef.value.copy(
            showMapPoiEditor = true,
            mapPoiLocation = lat to lon,
        )
    }

    fun updateMapPoiDraft(draft: PoiEditorDraft) = intent {
        val stateRef = EditorStateRef(this)
        stateRef.value = stateRef.value.copy(mapPoiDraft = draft)
    }

    fun dismissMapPoiEditor() = intent {
        val stateRef = EditorStateRef(this)
        val snapshot = stateRef.value
        // Cleanup finishes before the editor state is reset.
        withContext(Dispatchers.IO) {
            // Only a photo that is not already persisted is deleted when the editor is dismissed.
            snapshot.mapPoiDraft.photoUri
                ?.takeIf { it !in snapshot.persistedPhotoUris }
                ?.let { photoUri ->
                    deletePhotoIfNotUsed(
                        photoUri = photoUri,
                        photoUris = snapshot.persistedPhotoUris,
                        poiPhotoUris = snapshot.poiPhotos.values.flatMap { photos -> photos.map { it.photoUri } },
                        mapPoiPhotoUris = emptyList(),
                    )
                }
        }
        // Reset from the snapshot taken before the cleanup.
        stateRef.value = snapshot.copy(
            showMapPoiEditor = false,
            editingMapPoi = null,
            mapPoiDraft = PoiEditorDraft(type = "Pramoga"),
            mapPoiLocation = null,
            mapPoiPhotoBusy = false,
        )
    }

    fun importMapPoiPhotoFromGallery(sourceUriString: String) = intent {
        val stateRef = EditorStateRef(this)
        val previousPhotoUri = stateRef.value.mapPoiDraft.photoUri
        // The busy flag is cleared on both the success and the failure branch.
        stateRef.value = stateRef.value.copy(mapPoiPhotoBusy = true)
        when (val importResult = mediaRepository.importGalleryPhoto(sourceUriString)) {
            is MediaImportResult.Success -> {
                // The old photo is removed only after the new one imported successfully, so on
                // failure the draft keeps its previous photo.
                withContext(Dispatchers.IO) {
                    deletePhotoIfNotUsed(
                        photoUri = previousPhotoUri,
                    )
                }
                // State is read again after the import and the deletion have suspended, so draft
                // edits made meanwhile are kept.
                val latest = stateRef.value
                stateRef.value = latest.copy(
                    mapPoiDraft = latest.mapPoiDraft.copy(photoUri = importResult.photoUri),
                    mapPoiPhotoBusy = false,
                )
                action(TripEditorAction.ShowToast(TripEditorMessage.MapPoiPhotoAdded))
            }
            is MediaImportResult.Failure -> {
                stateRef.value = stateRef.value.copy(mapPoiPhotoBusy = false)
                action(TripEditorAction.ShowToast(TripEditorMessage.MediaImportFailed(importResult.reason)))
            }
        }
    }

}
