/*
 * Installs a fetched trip and resets the gallery and segment-editing fields.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.tripLoaded(
    openSegmentSelection: Boolean,
    tripInfo: TripInfo,
    remoteTrip: RemoteTrip,
): FeedTripDetailUiState {
    // Segment selection stays on if it was already active or the caller asks for it; the old
    // indices are normalised against the new point count.
    val shouldSelectSegment = isSegmentSelectionMode || openSegmentSelection
    // An empty track has lastIndex -1, which is clamped to 0 so the default range end is never
    // negative.
    val maxTrackIndex = (tripInfo.trackPoints.lastIndex).coerceAtLeast(minimumValue = 0)
    val segmentRange = shouldSelectSegment.takeIf { it }?.let {
        normalizeFeedSegmentIndexRange(
            pointCount = tripInfo.trackPoints.size,
            startIndex = segmentStartIndex,
            endIndex = segmentEndIndex,
        )
    }
    // An unknown trip type string falls back to BY_CAR instead of failing; with no range, the
    // segment covers the whole track.
    return copy(
        isLoading = false,
        remoteTrip = remoteTrip,
        tripInfo = tripInfo,
        tripType = runCatching { TripType.valueOf(remoteTrip.tripType) }
            .getOrDefault(TripType.BY_CAR),
        galleryPhotos = remoteTrip.pois.sortedBy { it.orderIndex }.normalizeFeedGalleryPhotos(),
        gallerySheetState = GallerySheetState.PEEK,
        galleryFocusedPhotoKey = null,
        isSegmentSelectionMode = segmentRange != null,
        activeSegmentHandle = FeedTripSegmentHandle.START,
        isSegmentHandleDragging = false,
        segmentStartIndex = segmentRange?.startIndex ?: 0,
        segmentEndIndex = segmentRange?.endIndex ?: maxTrackIndex,
        errorMessage = null,
    )
}
