/*
 * Immutable navigation state: nullable ids hold the trip chosen for the map, the editor and the
 * feed view, next to their version counters and the friends flag.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

/**
 * Every field has a default, so AppNavigationUiState() is a state with no trip selected and
 * friends closed.
 */
internal data class AppNavigationUiState(
    val selectedTripForMapId: String? = null,
    val selectedTripForMapOpenVersion: Long = 0,
    val editingTripId: String? = null,
    val selectedFeedTripId: String? = null,
    val selectedFeedTripOpenVersion: Long = 0,
    val selectedFeedTripInitialSocial: FeedSocialDto? = null,
    val feedTripStartSegmentSelection: Boolean = false,
    val feedTripSocialUpdate: FeedTripSocialUpdate? = null,
    val feedTripSocialUpdateVersion: Long = 0,
    val savedTabBeforeFeedTrip: Int = 1,
    val friendsOpen: Boolean = false,
) : MVIState
