/*
 * Merges social data into the remote trip, leaving state unchanged when no trip exists.
 */
package com.example.tripforfun

internal fun applyInitialSocialUpdate(
    uiState: FeedTripDetailUiState,
    social: FeedSocialDto
): FeedTripDetailUiState {
    val currentTrip = uiState.remoteTrip ?: return uiState
    return uiState.copy(
        remoteTrip = currentTrip.withFeedSocial(social)
    )
}
