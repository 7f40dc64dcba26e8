package com.example.tripforfun

/** Language-independent messages for the live map. */
sealed interface TripLiveMapMessage {
    /**
     * Each case needs its own string resource branch in localized().
     */
    data object RefreshFailed : TripLiveMapMessage
    data object StopActivePlanFailed : TripLiveMapMessage
}
