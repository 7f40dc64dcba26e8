/*
 * Shows the given like counts at once, marks a like request in flight and clears errors.
 */
package com.example.tripforfun

internal fun toggleLikeOptimistic(
    optimisticSocial: FeedSocialDto,
): suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = {
    copy(
        remoteTrip = remoteTrip?.withFeedSocial(optimisticSocial),
        isReactingLike = true,
        errorMessage = null,
    )
}
