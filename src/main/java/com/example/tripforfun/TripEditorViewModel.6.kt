package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.dsl.LambdaIntent
import pro.respawn.flowmvi.dsl.intent

class TripEditorViewModel(
    container: TripEditorContainer,
    private val tripId: String,
    private val db: AppDatabase,
    private val syncRepository: TripSyncRepository,
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>(container) {

    // Replaces the trip's stored edited POIs with the given list, keeping their order as sequence.
    private suspend fun persistEditedPois(pois: List<PoiPoint>) {
        withContext(Dispatchers.IO) {
            // One timestamp for the whole batch, so every row written together shares the same
            // updatedAt.
            val now = System.currentTimeMillis()
            // Old rows are deleted first so POIs dropped from the list do not survive; the insert
            // below rebuilds the full set.
            db.poiDao().deleteEditedPOIsForTrip(tripId)
            val entities = pois.mapIndexed { index, poi ->
                val stableRemoteId = withStableTripPoiRemoteId(poi, tripId, index)
                POI(
                    tripId = tripId,
                    lat = stableRemoteId.lat,
                    lon = stableRemoteId.lon,
                    type = stableRemoteId.type,
                    note = stableRemoteId.note,
                    photoUri = stableRemoteId.photoUri,
                    timestamp = stableRemoteId.timestamp,
                    sequence = index,
                    triggerRadiusMeters = stableRemoteId.triggerRadiusMeters,
                    isHidden = false,
                    remoteId = stableRemoteId.remoteId,
                    updatedAt = now,
                    title = stableRemoteId.title,
                    altitudeMeters = stableRemoteId.altitudeMeters,
                )
            }
            db.poiDao().insertAll(entities)
        }
    }

    fun acceptAutoTrim() {
        intent {
            val stateRef = EditorStateRef(this)
            val current = stateRef.value
            // Does nothing unless there is both a working trip and a pending suggestion.
            val trip = current.workingTrip ?: return@intent
            val suggestion = current.autoTrimSuggestion ?: return@intent
            val trimmed = TripEditor.applyAutoTrim(trip, suggestion)
            stateRef.value =
                current.copy(
                    workingTrip = trimmed,
                    trimStart = 0f,
                    trimEnd = 1f,
                    visiblePois = trimmed.pois,
                    isDirty = true,
                    autoTrimSuggestion = null,
                )
            recalcLivePreview()
        }
    }

    fun dismissAutoTrim() {
        intent { updateState { copy(autoTrimSuggestion = null) } }
    }

    fun deleteTrip() {
        intent {
            withContext(Dispatchers.IO) {
                deleteTripFromStorage()
            }
            // Sent only after the storage delete has finished.
            action(TripEditorAction.Deleted)
        }
    }

    fun resetToOriginal() {
        intent {
            val stateRef = EditorStateRef(this)
            val current = stateRef.value
            val trip = current.workingTrip ?: return@intent
            val originalTitle = (current.rawTripTitle ?: trip.title).normalizedTripTitle(fallback = trip.title)
            val restored =
                trip.copy(
                    title = originalTitle,
                    coverPhotoUri = current.rawCoverPhotoUri,
                    trackRaw = current.rawTrackPoints,
                    pois = current.rawPois,
                )
            stateRef.value =
                current.copy(
                    workingTrip = restored,
                    isDirty = true,
                    trimStart = 0f,
                    trimEnd = 1f,
                    photoSearchCenterRatio = 0.5f,
                    photoSearchRadiusRatio = 0.5f,
                    currentPoiIndex = 0,
                    nextPoiIndex = if (current.rawPois.size > 1) 1 else 0,
                    displayMode = DisplayMode.FULL_TRACK,
                    visiblePois = current.rawPois,
                    autoTrimSuggestion = TripEditor.suggestAutoTrim(restored),
                )
            // Only the title is written to storage here; the other restored fields stay in state,
            // and isDirty marks them as unsaved.
            withContext(Dispatchers.IO) { persistRestoredTitle(originalTitle) }
            recalcLivePreview()
        }
    }

    private suspend fun enqueuePublicResyncIfNeeded(trip: Trip) {
        if (trip.status == "public") {
            syncRepository.enqueuePublish(tripId, isResync = false)
        }
    }

    fun saveDraft() {
        intent {
            save("draft")
        }
    }

    fun postToFeed() {
        intent {
            save("public")
        }
    }
}
