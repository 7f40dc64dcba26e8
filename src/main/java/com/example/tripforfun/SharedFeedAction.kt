/*
 * Defines the two feed actions, as FlowMVI MVIActions: showing a toast message, and requesting
 * place location permission with a target tab and a nullable distance filter and sort.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface SharedFeedAction : MVIAction {
    data class ShowToast(val message: FeedMessage) : SharedFeedAction
    data class RequestPlaceLocationPermission(
        val targetTab: FeedContentTab,
        val distanceFilter: PublicPlaceDistanceFilter?,
        val sort: PublicPlaceSort?
    ) : SharedFeedAction
}
