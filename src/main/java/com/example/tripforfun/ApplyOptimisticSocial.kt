/*
 * Starts a verified-visit reaction: sets the in-flight flag, shows optimistic social data and
 * clears the error.
 */
package com.example.tripforfun

internal fun FeedTripDetailContainer.applyOptimisticSocial(
    state: FeedTripDetailUiState,
    optimisticSocial: FeedSocialDto
): FeedTripDetailUiState = state.copy(
    isReactingVerifiedVisit = true,
    remoteTrip = state.remoteTrip?.withFeedSocial(optimisticSocial),
    errorMessage = null
)
