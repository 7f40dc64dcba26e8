package com.example.tripforfun

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

/**
 * TRIP EDITOR: ViewModel to handle editor logic and state.
 */
class TripEditorViewModel(
    container: TripEditorContainer,
    internal val tripId: String,
    internal val db: AppDatabase,
    private val syncRepository: TripSyncRepository,
    internal val userDataSyncLocalRepository: UserDataSyncLocalRepository,
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>(container) {

    // Writes the trimmed and edited trip to the local database; a "public" save also queues it for publishing.
    private suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.save(
        targetStatus: String,
    ) {
        val stateRef = EditorStateRef(this)
        val s = stateRef.value
        val trip = s.workingTrip ?: return
        stateRef.value = s.copy(isSaving = true)
        try {
            val now = System.currentTimeMillis()
            // An empty track has lastIndex -1, so this clamps to 0. With 101 points, maxIdx is
            // 100, and fractions 0.1 and 0.9 give TrimRange(10, 90). toInt() truncates the
            // product.
            val maxIdx = trip.trackPoints.lastIndex.coerceAtLeast(0)
            val trimmed = TripEditor.trimTrack(
                trip.copy(pois = s.editedPois),
                TrimRange((s.trimStartFraction * maxIdx).toInt(), (maxIdx * s.trimEndFraction).toInt()),
            )
            val finalTrip = TripEditor.applyDisplayMode(trimmed, s.displayMode).copy(tripType = s.tripType)
            if (targetStatus == "public") {
                val publishIssue = finalTrip.serverRoutePublishReadinessIssue()
                if (publishIssue != null) {
                    // This returns before any database write, so a blocked publish leaves the
                    // stored trip untouched.
                    stateRef.value = s.copy(isSaving = false)
                    action(TripEditorAction.ShowToast(TripEditorMessage.PublishReadinessBlocked(publishIssue)))
                    return
                }
            }
            withContext(Dispatchers.IO) {
                // Old edited rows are deleted first, so repeated saves replace the edited track
                // instead of adding to it.
                db.trackPointDao().deleteEditedPointsForTrip(tripId)
                val editedTrackRows = finalTrip.trackPoints.map { point ->
                    TrackPoint(
                        tripId = tripId,
                        lat = point.lat,
                        lon = point.lon,
                        timestamp = point.timestamp,
                        isOriginal = false,
                    )
                }
                // If the trimmed track is empty, the trip ends up with no edited points.
                if (editedTrackRows.isNotEmpty()) {
                    db.trackPointDao().insertAll(editedTrackRows)
                }
                db.poiDao().deleteEditedPOIsForTrip(tripId)
                // The list index sets both orderIndex and the stable remote id, so a POI at the
                // same position keeps the same id across saves.
                val editedPoiRows = finalTrip.pois.mapIndexed { index, point ->
                    val stablePoi = point.withStableTripPoiRemoteId(tripId, index)
                    POI(
                        tripId = tripId,
                        lat = stablePoi.lat,
                        lon = stablePoi.lon,
                        type = stablePoi.type,
                        note = stablePoi.note,
                        photoUri = stablePoi.photoUri,
                        timestamp = stablePoi.timestamp,
                        orderIndex = index,
                        triggerRadiusMeters = stablePoi.triggerRadiusMeters,
                        isOriginal = false,
                        remoteId = stablePoi.remoteId,
                        updatedAt = now,
                        title = stablePoi.title,
                        altitudeMeters = stablePoi.altitudeMeters,
                    )
                }
                if (editedPoiRows.isNotEmpty()) {
                    db.poiDao().insertAll(editedPoiRows)
                }
                val dbTrip = db.tripDao().getTripById(tripId)
                // If the trip row is missing, the edited points and POIs are still written but the
                // metadata is not.
                if (dbTrip != null) {
                    val persistedTitle = finalTrip.title.normalizedTripTitle(dbTrip.title)
                    // A public save marks the trip pending_upload and keeps lastSyncedAt. A draft
                    // save marks it local_only and clears lastSyncedAt.
                    db.tripDao().updateTrip(
                        dbTrip.copy(
                            title = persistedTitle,
                            coverPhotoUri = finalTrip.coverPhotoUri,
                            startTime = finalTrip.startTime,
                            endTime = finalTrip.endTime,
                            status = targetStatus,
                            displayMode = s.displayMode.name,
                            tripType = s.tripType.name,
                            updatedAt = now,
                            syncState = if (targetStatus == "public") "pending_upload" else "local_only",
                            syncError = null,
                            lastSyncedAt = if (targetStatus == "public") dbTrip.lastSyncedAt else null,
                        )
                    )
                }
                userDataSyncLocalRepository.refreshTripRouteArtifact(tripId, "editor_save")
            }
            val message: TripEditorMessage = if (targetStatus != "public") {
                TripEditorMessage.DraftSaved
            } else {
                // Enqueueing runs only after the local writes. A failure here does not roll them
                // back.
                val enqueueResult = withContext(Dispatchers.IO) {
                    syncRepository.enqueuePublish(tripId)
                }
                if (enqueueResult.isSuccess) {
                    TripEditorMessage.PublishQueued
                } else {
                    TripEditorMessage.PublishQueueFailed
                }
            }
            // This clears hasUnsavedChanges even when queueing the publish failed.
            stateRef.value = stateRef.value.copy(isSaving = false, hasUnsavedChanges = false)
            action(TripEditorAction.SaveCompleted(message))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of showing SaveFailed.
            throw e
        } catch (e: Exception) {
            // This throws if the coroutine was cancelled, so no toast or state change follows a
            // cancelled save.
            currentCoroutineContext().ensureActive()
            stateRef.value = stateRef.value.copy(isSaving = false)
            action(TripEditorAction.ShowToast(TripEditorMessage.SaveFailed))
        }
    }
}
