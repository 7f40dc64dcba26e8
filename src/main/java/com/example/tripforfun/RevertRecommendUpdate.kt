/*
 * Returns a reducer that puts previousSocial back on the remote trip, while isReactingRecommend
 * and errorMessage stay unchanged.
 */
package com.example.tripforfun

fun revertRecommendUpdate(previousSocial: FeedSocialDto): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState =
    { state ->
        state.copy(
            remoteTrip = state.remoteTrip?.withFeedSocial(previousSocial)
        )
    }
