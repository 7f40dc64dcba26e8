/*
 * Returns a reducer that marks a recommend as in progress, puts the given social data on the trip
 * and clears errorMessage; a null trip stays null.
 */
package com.example.tripforfun

fun optimisticRecommendUpdate(optimisticSocial: FeedSocialDto): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState =
    { state ->
        state.copy(
            isReactingRecommend = true,
            remoteTrip = state.remoteTrip?.withFeedSocial(optimisticSocial),
            errorMessage = null
        )
    }
