/*
 * Returns a reducer that replaces the remote trip's social data with serverSocial; a null trip
 * stays null.
 */
package com.example.tripforfun

fun serverSaveUpdate(serverSocial: FeedSocialDto): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState =
    { state ->
        state.copy(
            remoteTrip = state.remoteTrip?.withFeedSocial(serverSocial)
        )
    }
