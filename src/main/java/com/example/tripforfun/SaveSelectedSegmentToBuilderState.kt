/*
 * Copies the state with the segment save flag cleared; it never sets it.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.saveSelectedSegmentToBuilderState(): FeedTripDetailUiState {
    return copy(
        isSavingSegmentToBuilder = false,
    )
}
