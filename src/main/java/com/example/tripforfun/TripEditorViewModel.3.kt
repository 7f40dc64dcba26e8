package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.dsl.LambdaIntent
import pro.respawn.flowmvi.dsl.intent

// ── Trip Editor ViewModel ──
class TripEditorViewModel(
    container: TripEditorContainer,
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>(container) {

    fun setStitchEndPoiIndex(index: Int) = intent {
        updateState {
            // The floor of 0 keeps the range valid when there are no POIs, since coerceIn throws
            // if the maximum is below the minimum. With 3 POIs, index 7 becomes 2 and -1 becomes
            // 0.
            val maxIndex = (editedPois.size - 1).coerceAtLeast(0)
            val clamped = index.coerceIn(0, maxIndex)
            copy(stitchEndPoiIndex = clamped)
        }
    }

    fun applyPoiStitch() = intent {
        val stateRef = EditorStateRef(this)
        val state = stateRef.value
        val base = state.workingTrip ?: return@intent
        // Needs at least two POIs and an end index strictly after the start index.
        if (state.editedPois.size < 2 || state.stitchEndPoiIndex <= state.stitchStartPoiIndex) return@intent
        val stitchedTrip = TripEditor.deleteSegmentBetweenPois(
            trip = base.copy(pois = state.editedPois),
            startPoiIndex = state.stitchStartPoiIndex,
            endPoiIndex = state.stitchEndPoiIndex,
        )
        // If the track points are unchanged, no segment was found between the two POIs, so the
        // state is left as it was.
        if (stitchedTrip.trackPoints == base.trackPoints) {
            action(TripEditorAction.ShowToast(TripEditorMessage.PoiStitchSegmentNotFound))
            return@intent
        }
        // The track changed, so the sliders and the stitch range start over
        stateRef.value = state.copy(
            workingTrip = stitchedTrip,
            trimStartFraction = 0f,
            trimEndFraction = 1f,
            cutStartFraction = 0.5f,
            cutEndFraction = 0.5f,
            stitchStartPoiIndex = 0,
            stitchEndPoiIndex = if (stitchedTrip.pois.size > 1) 1 else 0,
            editedPois = stitchedTrip.pois,
            autoSuggestion = TripEditor.suggestAutoTrim(stitchedTrip),
            hasAppliedChanges = true,
        )
        action(TripEditorAction.ShowToast(TripEditorMessage.RemovedSegmentBetweenPois))
        recalcLivePreview()
    }

    fun setDisplayMode(mode: DisplayMode) = intent {
        updateState { copy(displayMode = mode) }
        recalcLivePreview()
    }

    fun setTripType(type: TripType) = intent {
        updateState { copy(tripType = type) }
    }

    fun applyGpsCleanup() = intent {
        val stateRef = EditorStateRef(this)
        val state = stateRef.value
        val base = state.workingTrip ?: return@intent
        val cleanup = TripEditor.cleanupGpsSpikes(
            base.copy(pois = state.editedPois),
            state.tripType,
        )
        // When nothing was removed, the state is left untouched.
        if (cleanup.removedPoints == 0) {
            action(TripEditorAction.ShowToast(TripEditorMessage.NoGpsSpikesFound))
            return@intent
        }
        stateRef.value = state.copy(
            workingTrip = cleanup.trip,
            editedPois = cleanup.trip.pois,
            autoSuggestion = TripEditor.suggestAutoTrim(cleanup.trip),
            hasAppliedChanges = true,
        )
        action(TripEditorAction.ShowToast(TripEditorMessage.GpsCleanupRemoved(cleanup.removedPoints, cleanup.passCount)))
        recalcLivePreview()
    }

    fun applySnapToRoad() = intent {
        val stateRef = EditorStateRef(this)
        val state = stateRef.value
        val base = state.workingTrip ?: return@intent
        if (base.trackPoints.size < 2) {
            action(TripEditorAction.ShowToast(TripEditorMessage.TooFewPointsForSnapToRoad))
            return@intent
        }

        // Both the failure and the success path clear this flag.
        stateRef.value = state.copy(snapToRoadLoading = true)

        val result = withContext(Dispatchers.IO) {
            runCatching {
                val response = snapTrackToRoad(base.trackPoints)
                val byOriginal = response.associateBy { it.originalIndex }
                // Points without a match keep their original coordinates. Only lat and lon are
                // replaced on matched points. With 5 points and matches for indices 0, 2 and 4,
                // points 1 and 3 stay as they were.
                val snapped = base.trackPoints.mapIndexed { idx, pt ->
                    val match = byOriginal[idx] ?: return@mapIndexed pt
                    pt.copy(lat = match.lat, lon = match.lon)
                }
                base.copy(trackPoints = snapped, pois = state.editedPois)
            }
        }

        // The state is read again here, not taken from the earlier snapshot, because it may have
        // changed while the request was running.
        result.onFailure {
            val current = stateRef.value
            stateRef.value = current.copy(snapToRoadLoading = false)
            action(TripEditorAction.ShowToast(TripEditorMessage.SnapToRoadFailed))
        }.onSuccess { snappedTrip ->
            val current = stateRef.value
            stateRef.value = current.copy(
                snapToRoadLoading = false,
                workingTrip = snappedTrip,
                editedPois = current.editedPois,
                autoSuggestion = TripEditor.suggestAutoTrim(snappedTrip),
                hasAppliedChanges = true,
            )
            action(TripEditorAction.ShowToast(TripEditorMessage.SnapToRoadApplied))
            recalcLivePreview()
        }
    }

}
