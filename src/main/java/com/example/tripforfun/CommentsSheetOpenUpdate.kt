/*
 * Builds a reducer that replaces any comments sheet with a new one for the trip, keyed as a "trip"
 * object, using the trip's title and social data.
 */
package com.example.tripforfun

internal fun commentsSheetOpenUpdate(
    cleanTripId: String,
    trip: RemoteTrip,
): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState = { state ->
    val social = trip.feedSocialFromCompatibility()
    state.copy(
        commentsSheet = FeedCommentsSheetState(
            objectKey = FeedObjectKey("trip", cleanTripId),
            title = trip.title,
            social = social,
        ),
    )
}
