package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

/**
 * Defaults describe the start: no trip open, friends closed, version counters at zero and
 * savedTabBeforeFeedTrip at 1.
 */
internal data class AppNavigationUiState(
    val selectedTripForMap: String? = null,
    val selectedTripForMapOpenVersion: Long = 0,
    val selectedTripForEditor: String? = null,
    val selectedFeedTripId: String? = null,
    val selectedFeedTripOpenVersion: Long = 0,
    val selectedFeedTripInitialSocial: FeedSocialDto? = null,
    val selectedFeedTripStartSegmentSelection: Boolean = false,
    val pendingFeedTripSocialUpdate: FeedTripSocialUpdate? = null,
    val feedTripSocialUpdateVersion: Long = 0,
    val savedTabBeforeFeedTrip: Int = 1,
    val isFriendsOpen: Boolean = false,
) : MVIState
