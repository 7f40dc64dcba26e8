/*
 * Clears the deleting flag after a trip deletion ends and changes nothing else.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.deleteTripClearDeleting(): FeedTripDetailUiState =
    copy(
        isDeleting = false,
    )
