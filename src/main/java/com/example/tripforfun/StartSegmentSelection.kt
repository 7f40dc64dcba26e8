/*
 * Enters segment selection with the start handle active and the stored range normalized against
 * the track size.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun FeedTripDetailUiState.startSegmentSelection(
    maxIndex: Ref.IntRef,
): FeedTripDetailUiState {
    // maxIndex holds a last index, so adding one gives the point count, e.g. 9 means 10 points; a
    // null range leaves the state unchanged.
    val normalizedRange = normalizeFeedSegmentIndexRange(
        pointCount = maxIndex.element + 1,
        startIndex = segmentStartIndex,
        endIndex = segmentEndIndex,
    ) ?: return this

    // Clears the POI and photo focus, lowers the gallery to peek and resets dragging.
    return copy(
        selectedPoiIndex = null,
        gallerySheetState = GallerySheetState.PEEK,
        galleryFocusedPhotoKey = null,
        isSegmentSelectionMode = true,
        activeSegmentHandle = FeedTripSegmentHandle.START,
        isSegmentHandleDragging = false,
        segmentStartIndex = normalizedRange.startIndex,
        segmentEndIndex = normalizedRange.endIndex,
    )
}
