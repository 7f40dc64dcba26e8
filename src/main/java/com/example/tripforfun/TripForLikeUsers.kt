/*
 * Returns the loaded remote trip unchanged, or null when none is loaded.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.tripForLikeUsers(): RemoteTrip? = remoteTrip
