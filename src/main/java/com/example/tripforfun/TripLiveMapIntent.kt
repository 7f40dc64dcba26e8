/*
 * Defines the three live-map intents: observe a trip given location permission, stop observing,
 * and stop the active plan.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface TripLiveMapIntent : MVIIntent {
    data class Observe(
        val currentTripId: String?,
        val hasLocationPermission: Boolean,
    ) : TripLiveMapIntent

    data object StopObserving : TripLiveMapIntent

    data object StopActivePlan : TripLiveMapIntent
}
