/*
 * Opens a new comments sheet keyed as "trip" plus the cleaned id, which later load results must
 * match, titled and seeded with the trip's social data.
 */
package com.example.tripforfun

internal class TripCommentsOpenUpdate(
    private val cleanTripId: String,
    private val trip: RemoteTripSummary
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(current: SharedFeedUiState): SharedFeedUiState =
        current.copy(
            commentsSheet = FeedCommentsSheetState(
                objectKey = FeedObjectKey("trip", cleanTripId),
                title = trip.title,
                social = trip.feedSocialFromCompatibility()
            )
        )
}
