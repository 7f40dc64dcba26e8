package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

class TripEditorViewModel(
    private val tripId: String,
    private val db: AppDatabase,
    private val syncRepository: TripSyncRepository,
    private val mediaRepository: MediaCaptureRepository,
    private val userDataSyncLocalRepository: UserDataSyncLocalRepository
) : ContainerViewModel<TripEditorContainer, EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>() {

    class Factory(private val tripId: String, context: Context) : ViewModelProvider.Factory {
        /**
         * The application context keeps the repositories from holding the caller's Activity.
         */
        private val appContext = context.applicationContext
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val db = AppDatabase.getInstance(appContext)
            return TripEditorViewModel(
                tripId = tripId,
                db = db,
                syncRepository = TripSyncRepository(appContext, db),
                mediaRepository = MediaCaptureRepository(appContext),
                userDataSyncLocalRepository = UserDataSyncLocalRepository(db)
            ) as T
        }
    }

    /**
     * Falls back to the fallback title, then to a fixed title when both are blank.
     */
    private fun String.normalizedTripTitle(fallback: String): String =
        trim().ifBlank { fallback.trim().ifBlank { "Kelionė" } }

    // Rebuilds the active, grey and stitched preview paths from the trim/stitch fractions
    // and recomputes the preview statistics.
    private fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.recalcLivePreview() {
        val _state = EditorStateRef(this)
        val s = _state.value
        val trip = s.workingTrip ?: return
        val points = trip.trackPoints
        // With no track points there are no paths to draw, but preview statistics are still
        // recomputed.
        if (points.isEmpty()) {
            val preview = TripEditor.recalculateStatistics(trip)
            _state.value = s.copy(activePathBefore = emptyList(), activePathAfter = emptyList(), greyPathBefore = emptyList(), greyPathAfter = emptyList(), stitchedPath = emptyList(), previewTrip = preview)
            return
        }
        // Fractions scale to indices by truncation: with 11 points (lastIndex 10), a start of 0.25
        // gives 2 and an end of 0.8 gives 8. Clamping keeps out-of-range fractions inside the
        // track.
        val startIdx = (s.trimStartFraction * points.lastIndex).toInt().coerceIn(0, points.lastIndex)
        // Clamping to startIdx keeps endIdx >= startIdx, so the trim range is never inverted.
        val endIdx = (s.trimEndFraction * points.lastIndex).toInt().coerceIn(startIdx, points.lastIndex)
        val sub = points.subList(startIdx, endIdx + 1)
        if (sub.isEmpty()) {
            var emptyPreview = TripEditor.recalculateStatistics(trip)
            _state.value = s.copy(activePathBefore = emptyList(), activePathAfter = emptyList(), greyPathBefore = emptyList(), greyPathAfter = emptyList(), stitchedPath = emptyList(), previewTrip = emptyPreview)
            return
        }

        // Grey segments include the trim boundary point so they meet the active path.
        val greyBeforeRaw = if (startIdx > 0) points.subList(0, startIdx + 1) else emptyList()
        val greyAfterRaw = if (endIdx < points.lastIndex) points.subList(endIdx, points.size) else emptyList()
        // A single point cannot form a line, so it is dropped.
        val greyBefore = if (greyBeforeRaw.size > 1) MapProcessing.simplifyTrack(greyBeforeRaw) else emptyList()
        val greyAfter = if (greyAfterRaw.size > 1) MapProcessing.simplifyTrack(greyAfterRaw) else emptyList()

        // Stitch fractions apply to the trimmed slice, not the full track.
        val stitchStart = (s.stitchStartFraction * sub.lastIndex).toInt().coerceIn(0, sub.lastIndex)
        val stitchEnd = (s.stitchEndFraction * sub.lastIndex).toInt().coerceIn(stitchStart, sub.lastIndex)
        var activeBefore: List<GeoPoint>
        var stitchedPath: List<GeoPoint>
        var activeAfter: List<GeoPoint>
        // A stitch needs at least one point strictly between its ends. Otherwise the whole slice
        // is drawn as one active path.
        if (stitchEnd > stitchStart + 1) {
            // Adjacent segments share their boundary point so the drawn lines join without gaps.
            val beforeSub = sub.subList(0, stitchStart + 1)
            val stitchSub = sub.subList(stitchStart, stitchEnd + 1)
            val afterSub = sub.subList(stitchEnd, sub.size)
            activeBefore = if (beforeSub.size > 1) MapProcessing.simplifyTrack(beforeSub) else beforeSub
            stitchedPath = MapProcessing.simplifyTrack(stitchSub)
            activeAfter = if (afterSub.size > 1) MapProcessing.simplifyTrack(afterSub) else afterSub
        } else {
            val simplifiedSub = MapProcessing.simplifyTrack(sub)
            activeBefore = simplifiedSub
            stitchedPath = emptyList<GeoPoint>()
            activeAfter = emptyList<GeoPoint>()
        }

        // Trimming uses the edited POIs rather than the ones stored on the trip.
        val trimmed = TripEditor.trimTrack(trip.copy(pois = s.editedPois), TrimRange(startIdx, endIdx))
        val mode = s.displayMode
        val previewTrip = TripEditor.applyDisplayMode(trimmed, mode)
        var updatedPreviewTrip = TripEditor.recalculateStatistics(previewTrip)

        _state.value = s.copy(
            activePathBefore = activeBefore,
            activePathAfter = activeAfter,
            greyPathBefore = greyBefore,
            greyPathAfter = greyAfter,
            stitchedPath = stitchedPath,
            previewTrip = updatedPreviewTrip
        )
    }
}
