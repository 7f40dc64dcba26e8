/*
 * Opens a fresh liked-users sheet titled from the trip; applyLikeUsersResult accepts only results
 * whose trip id matches.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.openLikeUsersSheet(
    cleanTripId: String,
    currentTrip: RemoteTrip,
): FeedTripDetailUiState =
    copy(
        likeUsersSheet = FeedReactionUsersSheetState(
            tripId = cleanTripId,
            title = currentTrip.title,
        ),
    )
