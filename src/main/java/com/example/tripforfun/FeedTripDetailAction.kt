/*
 * Actions the trip detail flow can emit: show a toast, publish new social state, or report that
 * the trip was deleted.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface FeedTripDetailAction : MVIAction {
    data class ShowToast(val message: FeedMessage) : FeedTripDetailAction
    /**
     * Carries the trip id with the new social state.
     */
    data class SocialChanged(
        val tripId: String,
        val social: FeedSocialDto,
    ) : FeedTripDetailAction

    data object Deleted : FeedTripDetailAction
}
