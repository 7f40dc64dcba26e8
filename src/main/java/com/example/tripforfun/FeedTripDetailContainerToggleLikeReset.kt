/*
 * Clears the in-flight like flag and leaves the trip's social counts untouched.
 */
package com.example.tripforfun

internal val toggleLikeReset: suspend FeedTripDetailUiState.() -> FeedTripDetailUiState = {
    copy(isReactingLike = false)
}
