/*
 * Defines each action the my-trips screen sends to its FlowMVI store; each is either a singleton
 * or carries one id, flag or tab.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface MyTripsIntent : MVIIntent {
    data object Reload : MyTripsIntent
    data class AutoNameChanged(val enabled: Boolean) : MyTripsIntent
    data class SelectTab(val tab: MyTripsContentTab) : MyTripsIntent
    data object SyncNow : MyTripsIntent
    data class StopTrip(val tripId: String) : MyTripsIntent
    /**
     * Raw and edited exports are separate actions, both keyed only by trip id.
     */
    data class ExportRaw(val tripId: String) : MyTripsIntent
    data class SaveToBuilder(val tripId: String) : MyTripsIntent
    data class ExportEdited(val tripId: String) : MyTripsIntent
    data class PublishPlace(val placeId: String) : MyTripsIntent
    data class TogglePlaceFavorite(val placeId: String) : MyTripsIntent
    data class SavePlaceToBuilder(val placeId: String) : MyTripsIntent
}
