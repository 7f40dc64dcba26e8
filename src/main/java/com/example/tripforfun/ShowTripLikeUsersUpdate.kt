/*
 * Opens a new likes sheet for the given trip id and title, replacing any sheet already shown; the
 * sheet's other fields keep their constructor defaults.
 */
package com.example.tripforfun

internal class ShowTripLikeUsersUpdate(
    private val cleanTripId: String,
    private val tripTitle: String
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(
            likeUsersSheet = FeedReactionUsersSheetState(
                tripId = cleanTripId,
                title = tripTitle
            )
        )
}
