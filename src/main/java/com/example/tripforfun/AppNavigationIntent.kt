/*
 * Names each navigation action as an immutable value a FlowMVI store can receive as an intent.
 * Data classes carry a trip id and any extra arguments, while data objects carry none.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

/**
 * Being sealed, every variant is declared here, so a when over this type can be exhaustive without
 * an else branch.
 */
sealed interface AppNavigationIntent : MVIIntent {
    /**
     * With the defaults, a caller may pass only tripId and sourceTab, which leaves initialSocial
     * null and startSegmentSelection false.
     */
    data class OpenFeedTrip(
        val tripId: String,
        val sourceTab: Int,
        val initialSocial: FeedSocialDto? = null,
        val startSegmentSelection: Boolean = false,
    ) : AppNavigationIntent

    data class RecordFeedTripSocial(
        val tripId: String,
        val social: FeedSocialDto,
    ) : AppNavigationIntent

    data class RecordFeedTripDeleted(val tripId: String) : AppNavigationIntent

    data object CloseFeedTrip : AppNavigationIntent

    data object ConsumeFeedTripSocialUpdate : AppNavigationIntent

    data object OpenFriends : AppNavigationIntent

    data object CloseFriends : AppNavigationIntent

    data class OpenTripEditor(
        val tripId: String,
    ) : AppNavigationIntent

    data class OpenLocalTripMap(
        val tripId: String,
    ) : AppNavigationIntent

    data class OpenMapFromEditor(
        val tripId: String,
    ) : AppNavigationIntent

    data object CloseTripEditor : AppNavigationIntent

    data object CloseLocalTripMap : AppNavigationIntent
}
