/*
 * Returns a reducer that clears isReactingRecommend and leaves every other field unchanged.
 */
package com.example.tripforfun

fun clearRecommendReaction(): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState =
    { state ->
        state.copy(
            isReactingRecommend = false
        )
    }
