/*
 * Replaces the trip's social data with the server's; a null trip stays null.
 */
package com.example.tripforfun

internal fun FeedTripDetailContainer.applyServerSocial(
    state: FeedTripDetailUiState,
    serverSocial: FeedSocialDto
): FeedTripDetailUiState = state.copy(
    remoteTrip = state.remoteTrip?.withFeedSocial(serverSocial)
)
