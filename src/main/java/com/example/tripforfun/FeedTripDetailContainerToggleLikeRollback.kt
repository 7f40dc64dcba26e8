/*
 * Puts the given previous social counts back on the trip when one is loaded.
 */
package com.example.tripforfun

internal fun toggleLikeRollback(
    previousSocial: FeedSocialDto,
): suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = {
    copy(remoteTrip = remoteTrip?.withFeedSocial(previousSocial))
}
