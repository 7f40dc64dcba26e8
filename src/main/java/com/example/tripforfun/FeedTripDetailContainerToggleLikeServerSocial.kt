/*
 * Replaces the trip's social counts with those reported by the server.
 */
package com.example.tripforfun

internal fun toggleLikeServerSocial(
    serverSocial: FeedSocialDto,
): suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = {
    copy(remoteTrip = remoteTrip?.withFeedSocial(serverSocial))
}
