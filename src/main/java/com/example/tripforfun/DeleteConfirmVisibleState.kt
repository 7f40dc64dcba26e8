/*
 * Returns a copy with only the delete confirmation visibility changed.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.deleteConfirmVisibleState(visible: Boolean): FeedTripDetailUiState {
    return copy(
        showDeleteConfirm = visible,
    )
}
