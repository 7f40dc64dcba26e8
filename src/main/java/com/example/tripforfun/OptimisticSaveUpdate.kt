/*
 * Returns a reducer that marks a save as in progress, puts the given social data on the trip and
 * clears errorMessage; a null trip stays null.
 */
package com.example.tripforfun

fun optimisticSaveUpdate(optimisticSocial: FeedSocialDto): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState =
    { state ->
        state.copy(
            isReactingSave = true,
            remoteTrip = state.remoteTrip?.withFeedSocial(optimisticSocial),
            errorMessage = null
        )
    }
