/*
 * Reads the segment selection from state into refs and decides whether saving it to the builder
 * may start.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal suspend fun saveSelectedSegmentToBuilderCapture(
    state: FeedTripDetailUiState,
    trip: Ref.ObjectRef<RemoteTrip>,
    startIndex: Ref.IntRef,
    endIndex: Ref.IntRef,
    hasRouteGeometry: Ref.BooleanRef,
    canSave: Ref.BooleanRef
) {
    // The range is normalized against the track point count, and a null result means there is no
    // valid selection, which blocks the save.
    val selectedRange = normalizeFeedSegmentIndexRange(
        state.tripInfo?.trackPoints.orEmpty().size,
        state.segmentStartIndex,
        state.segmentEndIndex
    )
    trip.element = state.remoteTrip
    // Without a normalized range, the raw state indices are kept.
    startIndex.element = selectedRange?.startIndex ?: state.segmentStartIndex
    endIndex.element = selectedRange?.endIndex ?: state.segmentEndIndex
    hasRouteGeometry.element = state.canUseRouteInBuilder
    canSave.element = state.remoteTrip != null &&
        hasRouteGeometry.element &&
        state.isSegmentSelectionMode &&
        !state.isSavingSegmentToBuilder &&
        selectedRange != null
}
