/*
 * Rolls the trip's social data back to the given earlier value; other fields stay unchanged.
 */
package com.example.tripforfun

internal fun FeedTripDetailContainer.restorePreviousSocial(
    state: FeedTripDetailUiState,
    previousSocial: FeedSocialDto
): FeedTripDetailUiState = state.copy(
    remoteTrip = state.remoteTrip?.withFeedSocial(previousSocial)
)
