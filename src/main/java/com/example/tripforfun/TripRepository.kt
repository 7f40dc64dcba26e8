/*
 * Delegates to TripEditor to finish a recorded trip. finalizeRecording marks the trip pending
 * review and adds an optional trim suggestion. applyEdits chains the edits, then computes
 * statistics and the publish status.
 */
package com.example.tripforfun

class TripRepository {

    fun finalizeRecording(trip: TripInfo): Pair<TripInfo, AutoTrimSuggestion?> {
        val preparedTrip = trip.copy(status = "pending_review")
        val suggestion = TripEditor.suggestAutoTrim(preparedTrip)
        return preparedTrip to suggestion
    }

    fun applyEdits(
        trip: TripInfo,
        trimRange: TrimRange? = null,
        stitchCuts: List<StitchCut> = emptyList(),
        displayMode: DisplayMode = trip.displayMode,
        reorderedPois: List<PoiPoint>? = null,
        pointCorrections: Map<Int, Pair<Double, Double>> = emptyMap() // track point index -> replacement coordinates
    ): EditResult {
        var editedTrip = trip

        // Point corrections run first, while track indices still refer to the unedited track. The
        // cuts and the trim that follow can shift or remove points.
        pointCorrections.forEach { (index, coords) ->
            editedTrip = TripEditor.moveTrackPoint(editedTrip, index, coords.first, coords.second)
        }

        stitchCuts.forEach { stitchCut ->
            editedTrip = TripEditor.deleteSegment(editedTrip, stitchCut)
        }
        trimRange?.let { range ->
            editedTrip = TripEditor.trimTrack(editedTrip, range)
        }
        if (reorderedPois != null) {
            editedTrip = editedTrip.copy(pois = reorderedPois)
        }

        // Statistics come from the edited trip before prepareForPublishing runs, so they do not
        // reflect any change it makes.
        val statistics = TripEditor.recalculateStatistics(editedTrip)
        val (finalTrip, publishStatus) = TripEditor.prepareForPublishing(editedTrip, displayMode)
        return EditResult(
            trip = finalTrip,
            statistics = statistics,
            publishStatus = publishStatus
        )
    }
}
